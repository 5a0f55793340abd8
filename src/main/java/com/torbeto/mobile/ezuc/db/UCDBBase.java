/*
 * Abstract base offering static helpers that turn ids or strings into comma-separated SQL
 * fragments for IN lists and select column lists. String values are wrapped in single quotes after
 * escapeSqlLiteral doubles any quote inside them. An empty collection yields the empty string.
 */
package com.torbeto.mobile.ezuc.db;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class UCDBBase {
	
	protected static void _log(String function, String content) {
	}
	
	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// A null value stays null, and StringBuilder then appends it as the text null, giving
		// 'null' inside the quotes.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Appends each id with a trailing comma and then deletes the last character, so {3, 5} gives
	 * "3,5"; null or empty input gives "".
	 */
	protected static String prepareInSql(int[] ids)
    {
        StringBuilder builder = new StringBuilder();
        if (ids != null) {
	        for (int id : ids) {
	            builder.append(id);
	            builder.append(",");
	        }
        }
        if (builder.length() > 0)
        {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        
        return builder.toString();
    }
	
	/**
	 * Same steps as the int version but quoted and escaped, so {a, b'c} gives 'a','b''c'; element
	 * order follows the set's iteration order.
	 */
	protected static String prepareInSql(Set<String> jids)
    {
        StringBuilder builder = new StringBuilder();
        if (jids != null && !jids.isEmpty()) {
	        for (String jid : jids) {
	            builder.append("\'");
	            builder.append(escapeSqlLiteral(jid));
	            builder.append("\',");
	        }
        }
        if (builder.length() > 0)
        {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        
        return builder.toString();
    }
	
	/**
	 * Like the Set version, but it keeps list order and repeats duplicates.
	 */
	protected static String prepareInSql(List<String> jids)
    {
        StringBuilder builder = new StringBuilder();
        if (jids != null && !jids.isEmpty()) {
            for (String jid : jids) {
                builder.append("\'");
                builder.append(escapeSqlLiteral(jid));
                builder.append("\',");
            }
        }
        if (builder.length() > 0)
        {
            int length = builder.length();
            builder.delete(length - 1, length);
        }
        
        return builder.toString();
    }
	
	/**
	 * tableName is prepended with no separator, so the caller supplies the dot: "c." with {id,
	 * name} appends "c.id,c.name" to sb. Null or empty columns leave sb unchanged.
	 */
	protected static void setSelectionCloumns(StringBuilder sb, String[] columns, String tableName) {
		if (columns != null && columns.length > 0) {
			for (String c : columns) {
				sb.append(tableName).append(c).append(",");
			}
			sb.delete(sb.length() - 1, sb.length());
		}
	}
	
	/**
	 * Joins without quotes, so [3, 5] gives "3,5"; a null collection throws NullPointerException
	 * in the loop.
	 */
	protected static String jidsLongToQueryStr(Collection<Long> jids) {
		StringBuilder _jids = new StringBuilder();
		int index = 0;
		for (Long s : jids) {
			if (index != 0) {
				_jids.append(",");
			}
			_jids.append(s);
			index ++;
		}
		return _jids.toString();
	}
	
	/**
	 * The quoted and escaped counterpart: ["a", "b"] gives 'a','b', and as with the Long version a
	 * null collection throws.
	 */
	protected static String jidsStrToQueryStr(Collection<String> jids) {
		StringBuilder _jids = new StringBuilder();
		int index = 0;
		for (String s : jids) {
			if (index != 0) {
				_jids.append(",");
			}
			_jids.append("\'").append(escapeSqlLiteral(s)).append("\'");
			index ++;
		}
		return _jids.toString();
	}
}
