/*
 * Holds a department's id, name, description, parent links and path strings, and picks a display
 * name according to displayType. The parent object and parentId are separate fields, and setting
 * one does not change the other.
 */
package com.torbeto.ezuc.bean.web;

public class LiteDepartment {
	private Long id;
	private String name;
	private LiteDepartment parent;
	private Long parentId;
	private String descr;
	private int displayType;
	private String departmentNamePath;
	private String departmentIdPath;

	/**
	 * Display value of the department, built from name and description
	 * according to the display type.
	 * 
	 * @return the display name
	 */

	public String getDispName() {

		// Types 1 to 3 use descr only when it is non-null and not blank after trimming, yet return
		// it untrimmed. Type 0 and any other value give the name. For name Sales and descr East,
		// type 1 gives East, type 2 Sales/East and type 3 Sales (East); with a descr of only
		// spaces, all three give Sales.
		if (displayType == 0) {
			
			return name;
			
		} else if (displayType == 1) {
			
			if (descr != null && !"".equals(descr.trim())) {
				
				return descr; 
				
			} else {
				
				return name;						
			}				
														
		} else if (displayType == 2) {
			
			if (descr != null && !"".equals(descr.trim())) {
				
				return name + "/" + descr;
				
			} else {
				
				return name;						
			}
	
		} else if (displayType == 3) {
			
			if (descr != null && !"".equals(descr.trim())) {
				
				return name + " (" + descr + ")";
				
			} else {
				
				return name;									
			}
		}
		
		return name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LiteDepartment getParent() {
		return parent;
	}

	public void setParent(LiteDepartment parent) {
		this.parent = parent;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public int getDisplayType() {
		return displayType;
	}

	public void setDisplayType(int displayType) {
		this.displayType = displayType;
	}

	public String getDepartmentNamePath() {
		return departmentNamePath;
	}

	public String getDepartmentIdPath() {
		return departmentIdPath;
	}

	public void setDepartmentNamePath(String departmentNamePath) {
		this.departmentNamePath = departmentNamePath;
	}

	public void setDepartmentIdPath(String departmentIdPath) {
		this.departmentIdPath = departmentIdPath;
	}

	@Override
	public String toString() {
		// Prints the parent through its own toString, so the whole ancestor chain appears in the
		// output.
		return "LiteDepartment [id=" + id + ", name=" + name + ", parent=" + parent + ", parentId=" + parentId + ", descr=" + descr + ", displayType="
				+ displayType + ", departmentNamePath=" + departmentNamePath + ", departmentIdPath=" + departmentIdPath + "]";
	}
}
