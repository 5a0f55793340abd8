/*
 * Static helpers used across the app's screens. They turn message text into spannable text with
 * search highlights, clickable anchors and detected web addresses, and they make thumbnails and
 * previews from videos, images and TIFF files. They also copy files into the shared picture and
 * movie collections and start other screens or outside apps through intents. In the text path,
 * convertMsg first adds search highlights, then splits the text around anchor tags and runs each
 * plain stretch through three link passes in a fixed order: http(s) addresses, then www addresses,
 * then bare domains. The image helpers follow one order: measure, pick a sample size, decode,
 * shrink the longer side to MAX_SIZE_PREVIEW, then paint onto BG_COLOR before JPEG encoding. All
 * fields are constants, so no mutable state is shared between calls.
 */
package com.torbeto.mobile.ezuc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.mobile.ezuc.MainActivity;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.addressbook.PhoneAddressBookInfoActivity;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.chat.ChatRoomActivity;
import com.torbeto.mobile.ezuc.chat.ChatRoomInformationActivity;
import com.torbeto.mobile.ezuc.chat.MyHideText;
import com.torbeto.mobile.ezuc.chat.MyLinkSpan;
import com.torbeto.mobile.ezuc.chat.PlayVideoActivity;
import com.torbeto.mobile.ezuc.chat.ShowImagePagerActivity;
import com.torbeto.mobile.ezuc.contact.ContactInfoActivity;
import com.torbeto.mobile.ezuc.contact.SelectContactsActivity;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.phone.PhoneActivity;
import com.torbeto.mobile.ezuc.phone.PhoneHistoryActivity;
import com.torbeto.mobile.ezuc.phone.PhoneIncomeActivity;
import com.torbeto.mobile.view.DateTimeUtil;
import com.torbeto.mobile.view.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

/**
 * The general utility.
 */
public class AppUtils {

	private static final String TAG = "AppUtils";
	
	/**
	 * Upper bound in pixels for the longer side of every video thumbnail, image thumbnail and
	 * preview built here. Larger bitmaps are scaled down to it with their aspect ratio kept, and
	 * smaller ones are never scaled up.
	 */
	private static final float MAX_SIZE_PREVIEW = 200;

	private static final Pattern HAS_HTTP_PREFIX_URL = Pattern.compile("https?:\\/\\/[[\\u4e00-\\u9fa5]\\w\\.\\-]+(:[\\d]*)?"
			+ "(\\/[[\\u4e00-\\u9fa5]\\w#@%;:$()~_?!\\+\\-\\=\\.\\&]+)*(/?)", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches a bare domain: a run of word, CJK or listed punctuation characters, a dot, one of
	 * the listed top-level names (generic names and two-letter country codes), then optional
	 * slash-led path segments, case-insensitively. The leading run also accepts dots and is
	 * greedy, so the match ends at the last dot that is followed by a listed name. For example,
	 * 'a.b.com' is matched whole rather than as 'b.com'.
	 */
	private static final Pattern NO_HTTP_PREFIX_URL = Pattern.compile("[[\\u4e00-\\u9fa5]\\w#@%;:$()~_?!\\+\\-\\=\\.\\&]+\\."
			+ "((areo)"					// 航空
			+ "|(asia)|(arpa)"			// 亚洲, 基础设施.
			+ "|(biz)"					// 商务
			+ "|(com)|(cat)|(coop)"		// 商业, 加泰罗尼亚语, 合作
			+ "|(edu)"					// 教育
			+ "|(firm)|(gov)"			// 公司, 政府
			+ "|(info)|(int)"			// 信息, 国际
			+ "|(jobs)"					// 就业
			+ "|(mil)|(museum)"			// 军, 博物馆
			+ "|(mobi)|(name)|(nato)|(net)|(nom)" // 移动通信, 姓名, NATO, 网络, 命名或人名
			+ "|(org)|(post)|(pro)"		// 组织, 邮政, 专业
			+ "|(store)|(tel)|(travel)|(web)|(xxx)"	// 商店, 电信, 旅游, 网络, 成人
			+ "|(ac)|(uk)|(ad)|(ae)|(af)|(ag)|(ai)|(al)|(am)|(an)|(ao)|(aq)|(ar)|(as)|(at)|(au)|(aw)|(ax)|(az)" // 阿森松岛, 英国, 安道尔, 阿联酋, 阿富汗, 安提瓜和巴布达, 安圭拉, 阿尔巴尼亚
			+ "|(ba)|(bb)|(bd)|(be)|(bf)|(bg)|(bh)|(bi)|(bl)|(bj)|(bm)|(bn)|(bo)|(bq)|(br)|(bs)|(bt)|(bv)|(bw)|(by)|(bz)" // 波斯尼亚和黑塞哥维那, 巴巴多斯, 孟加拉国, 比利时, 布基纳法索, 保加利亚, 巴林
			+ "|(ca)|(cc)|(cd)|(cf)|(cg)|(ch)|(ci)|(ck)|(cl)|(cm)|(cn)|(co)|(cr)|(cs)|(cu)|(cv)|(cx)|(cy)|(cz)|(cw)"	// 加拿大, 科科斯(基林)群岛, 刚果(金), 中非, 刚果(布)
			+ "|(dd)|(de)|(dj)|(dk)|(dm)|(do)|(dz)"	// 东德, 德国, 吉布提, 丹麦, 多米尼加, 多米尼加共和国, 阿尔及利亚
			+ "|(ec)|(ee)|(eg)|(eh)|(er)|(es)|(et)|(eu)" // 厄瓜多尔, 爱沙尼亚, 埃及, 西撒哈拉, 厄立特里亚, 西班牙, 埃塞俄比亚, 欧盟(欧共体和欧洲联盟)
			+ "|(fi)|(fj)|(fk)|(fm)|(fo)|(fr)|(fx)" // 芬兰, 斐济, 福克兰(马尔维纳斯)群岛,密克罗尼西亚, 法罗群岛, 法国, 法国本土
			+ "|(ga)|(gb)|(gd)|(ge)|(gf)|(gh)|(gi)|(gg)|(gl)|(gm)|(gn)|(gp)|(gq)|(gr)|(gs)|(gt)|(gu)|(gw)|(gy)" // 加蓬, 英国, 格林纳达, 格鲁吉亚, 法属圭亚那, 加纳, 直布罗陀, 根西岛, 格陵兰, 冈比亚, 几内亚, 瓜德罗普岛, 赤道几内亚, 希腊, 南乔治亚和南桑威奇群岛, 危地马拉, 关岛, 几内亚比绍, 圭亚那
			+ "|(hk)|(hm)|(hn)|(hr)|(hu)|(ht)"			// Hong Kong, 赫德岛和麦克唐纳群岛, 洪都拉斯, 克罗地亚(Hrvatska), 匈牙利, 海地
			+ "|(ic)|(id)|(ie)|(il)|(im)|(in)|(io)|(iq)|(ir)|(is)|(it)" 	// 加那利群岛, 印度尼西亚, 爱尔兰, 以色列, 马恩岛, 印度, 英属印度洋领地, 伊拉克, 伊朗, 冰岛, 意大利
			+ "|(je)|(jm)|(jo)|(jp)" // 泽西岛, 牙买加, 约旦, 日本
			+ "|(ke)|(kg)|(kh)|(ki)|(km)|(kn)|(kp)|(kr)|(kw)|(ky)|(kz)" // 肯尼亚, 吉尔吉斯斯坦, 柬埔寨, 基里巴斯, 科摩罗, 圣基茨和尼维斯, 朝鲜, 韩国, 科威特, 开曼群岛, 哈萨克斯坦
			+ "|(la)|(lb)|(lc)|(li)|(lk)|(lr)|(ls)|(lt)|(lu)|(lv)|(ly)" // 老挝, 黎巴嫩, 圣露西亚, 列支敦士登, 斯里兰卡, 利比里亚, 莱索托, 立陶宛, 卢森堡, 拉脱维亚, 利比亚
			+ "|(ma)|(mc)|(md)|(me)|(mg)|(mh)|(mk)|(ml)|(mm)|(mn)|(mo)|(mp)|(mq)|(mr)|(ms)|(mt)|(mu)|(mv)|(mw)|(mx)|(my)|(mz)" //摩洛哥, 摩纳哥, 摩尔多瓦, 黑山, 马达加斯加, 马绍尔群岛, 马其顿, 马里, 缅甸, 蒙古, 澳门, 北马里亚纳群岛, 马提尼克岛, 毛里塔尼亚, 蒙特塞拉特岛, 马耳他, 毛里求斯, 马尔代夫, 马拉维, 墨西哥, 马来西亚, 莫桑比克
			+ "|(na)|(nc)|(ne)|(nf)|(ng)|(ni)|(nl)|(no)|(np)|(nr)|(nt)|(nu)|(nz)" // 纳米比亚, 新喀里多尼亚, 尼日尔, 诺福克岛, 尼日利亚, 尼加拉瓜, 荷兰, 挪威, 尼泊尔, 瑙鲁, 中立区, 尼乌埃, 新西兰
			+ "|(om)" //阿曼
			+ "|(pa)|(pe)|(pf)|(pg)|(ph)|(pk)|(pl)|(pm)|(pn)|(pr)|(ps)|(pt)|(pw)|(py)" //巴拿马, 秘鲁, 法属玻里尼西亚, 巴布亚新几内亚, 菲律宾, 巴基斯坦, 波兰, 圣皮埃尔和密克隆, 皮特凯恩, 美国托管的波多黎各, 巴勒斯坦自治政府, 葡萄牙, 帛琉, 巴拉圭
			+ "|(qa)|(re)|(ro)|(rs)|(ru)|(rw)" // 卡塔尔, 留尼汪岛, 罗马尼亚, 塞尔维亚(Serbija), 俄罗斯联邦, 卢旺达
			+ "|(sa)|(sb)|(sc)|(sd)|(se)|(sg)|(sh)|(si)|(sj)|(sk)|(sl)|(sm)|(sn)|(so)|(sr)|(ss)|(st)|(su)|(sv)|(sx)|(sy)|(sz)"	// 沙特阿拉伯, 所罗门群岛, 塞舌尔, 苏丹, 瑞典, 新加坡, 圣赫勒拿, 斯洛文尼亚, 斯瓦尔巴群岛, 斯洛伐克, 塞拉利昂, 圣马力诺, 塞内加尔, 索马里, 苏里南, 南苏丹, 圣多美和普林西比, 苏联, 萨尔瓦多, 圣马丁, 叙利亚, 斯威士兰
			+ "|(tc)|(td)|(tf)|(tg)|(th)|(tj)|(tk)|(tl)|(tm)|(tn)|(to)|(tp)|(tr)|(tt)|(tv)|(tw)|(tz)" // 特克斯和凯科斯群岛, 乍得, 法国南部领地, 多哥, 泰国, 塔吉克斯坦, 托克劳群岛, 东帝汶, 土库曼斯坦, 突尼斯, 汤加, 以前的东帝汶, 土耳其, 千里达及托巴哥共和国, 图瓦卢, 台湾, 坦桑尼亚联合共和国
			+ "|(ua)|(ug)|(uk)|(um)|(us)|(uy)|(uz)" // 乌克兰, 乌干达, 英国, 美国边远岛屿, 美国, 乌拉圭, 乌兹别克斯坦
			+ "|(va)|(vc)|(ve)|(vg)|(vi)|(vn)|(vu)" //梵蒂冈城国, 圣文森特及格林纳丁斯,委内瑞拉, 英国属维尔京群岛, 美国属维尔京群岛, 越南, 瓦努阿图
			+ "|(wf)|(ws)" // 瓦利斯和富图纳群岛, 西萨摩亚
			+ "|(xk)" // 科索沃
			+ "|(ye)|(yt)|(yu)|(za)|(zm)|(zr)|(zw)" //也门, 马约特, 南斯拉夫, 南非, 赞比亚, 扎伊尔, 辛巴威(津巴布韦)
			+ ")(\\/[[\\u4e00-\\u9fa5]\\w#@%;:$()~_?!\\+\\-\\=\\.\\&]+)*(/?)", Pattern.CASE_INSENSITIVE);

	private static final Pattern HAS_WWW_AS_PREFIX_URL = Pattern.compile("www\\.[[\\u4e00-\\u9fa5]\\w#@%;:$()~_?!\\+\\-\\=\\.\\&]+\\."
			+ "((areo)"					// 航空
			+ "|(asia)|(arpa)"			// 亚洲, 基础设施.
			+ "|(biz)"					// 商务
			+ "|(com)|(cat)|(coop)"		// 商业, 加泰罗尼亚语, 合作
			+ "|(edu)"					// 教育
			+ "|(firm)|(gov)"			// 公司, 政府
			+ "|(info)|(int)"			// 信息, 国际
			+ "|(jobs)"					// 就业
			+ "|(mil)|(museum)"			// 军, 博物馆
			+ "|(mobi)|(name)|(nato)|(net)|(nom)" // 移动通信, 姓名, NATO, 网络, 命名或人名
			+ "|(org)|(post)|(pro)"		// 组织, 邮政, 专业
			+ "|(store)|(tel)|(travel)|(web)|(xxx)"	// 商店, 电信, 旅游, 网络, 成人
			+ "|(ac)|(uk)|(ad)|(ae)|(af)|(ag)|(ai)|(al)|(am)|(an)|(ao)|(aq)|(ar)|(as)|(at)|(au)|(aw)|(ax)|(az)" // 阿森松岛, 英国, 安道尔, 阿联酋, 阿富汗, 安提瓜和巴布达, 安圭拉, 阿尔巴尼亚
			+ "|(ba)|(bb)|(bd)|(be)|(bf)|(bg)|(bh)|(bi)|(bl)|(bj)|(bm)|(bn)|(bo)|(bq)|(br)|(bs)|(bt)|(bv)|(bw)|(by)|(bz)" // 波斯尼亚和黑塞哥维那, 巴巴多斯, 孟加拉国, 比利时, 布基纳法索, 保加利亚, 巴林
			+ "|(ca)|(cc)|(cd)|(cf)|(cg)|(ch)|(ci)|(ck)|(cl)|(cm)|(cn)|(co)|(cr)|(cs)|(cu)|(cv)|(cx)|(cy)|(cz)|(cw)"	// 加拿大, 科科斯(基林)群岛, 刚果(金), 中非, 刚果(布)
			+ "|(dd)|(de)|(dj)|(dk)|(dm)|(do)|(dz)"	// 东德, 德国, 吉布提, 丹麦, 多米尼加, 多米尼加共和国, 阿尔及利亚
			+ "|(ec)|(ee)|(eg)|(eh)|(er)|(es)|(et)|(eu)" // 厄瓜多尔, 爱沙尼亚, 埃及, 西撒哈拉, 厄立特里亚, 西班牙, 埃塞俄比亚, 欧盟(欧共体和欧洲联盟)
			+ "|(fi)|(fj)|(fk)|(fm)|(fo)|(fr)|(fx)" // 芬兰, 斐济, 福克兰(马尔维纳斯)群岛,密克罗尼西亚, 法罗群岛, 法国, 法国本土
			+ "|(ga)|(gb)|(gd)|(ge)|(gf)|(gh)|(gi)|(gg)|(gl)|(gm)|(gn)|(gp)|(gq)|(gr)|(gs)|(gt)|(gu)|(gw)|(gy)" // 加蓬, 英国, 格林纳达, 格鲁吉亚, 法属圭亚那, 加纳, 直布罗陀, 根西岛, 格陵兰, 冈比亚, 几内亚, 瓜德罗普岛, 赤道几内亚, 希腊, 南乔治亚和南桑威奇群岛, 危地马拉, 关岛, 几内亚比绍, 圭亚那
			+ "|(hk)|(hm)|(hn)|(hr)|(hu)|(ht)"			// Hong Kong, 赫德岛和麦克唐纳群岛, 洪都拉斯, 克罗地亚(Hrvatska), 匈牙利, 海地
			+ "|(ic)|(id)|(ie)|(il)|(im)|(in)|(io)|(iq)|(ir)|(is)|(it)" 	// 加那利群岛, 印度尼西亚, 爱尔兰, 以色列, 马恩岛, 印度, 英属印度洋领地, 伊拉克, 伊朗, 冰岛, 意大利
			+ "|(je)|(jm)|(jo)|(jp)" // 泽西岛, 牙买加, 约旦, 日本
			+ "|(ke)|(kg)|(kh)|(ki)|(km)|(kn)|(kp)|(kr)|(kw)|(ky)|(kz)" // 肯尼亚, 吉尔吉斯斯坦, 柬埔寨, 基里巴斯, 科摩罗, 圣基茨和尼维斯, 朝鲜, 韩国, 科威特, 开曼群岛, 哈萨克斯坦
			+ "|(la)|(lb)|(lc)|(li)|(lk)|(lr)|(ls)|(lt)|(lu)|(lv)|(ly)" // 老挝, 黎巴嫩, 圣露西亚, 列支敦士登, 斯里兰卡, 利比里亚, 莱索托, 立陶宛, 卢森堡, 拉脱维亚, 利比亚
			+ "|(ma)|(mc)|(md)|(me)|(mg)|(mh)|(mk)|(ml)|(mm)|(mn)|(mo)|(mp)|(mq)|(mr)|(ms)|(mt)|(mu)|(mv)|(mw)|(mx)|(my)|(mz)" //摩洛哥, 摩纳哥, 摩尔多瓦, 黑山, 马达加斯加, 马绍尔群岛, 马其顿, 马里, 缅甸, 蒙古, 澳门, 北马里亚纳群岛, 马提尼克岛, 毛里塔尼亚, 蒙特塞拉特岛, 马耳他, 毛里求斯, 马尔代夫, 马拉维, 墨西哥, 马来西亚, 莫桑比克
			+ "|(na)|(nc)|(ne)|(nf)|(ng)|(ni)|(nl)|(no)|(np)|(nr)|(nt)|(nu)|(nz)" // 纳米比亚, 新喀里多尼亚, 尼日尔, 诺福克岛, 尼日利亚, 尼加拉瓜, 荷兰, 挪威, 尼泊尔, 瑙鲁, 中立区, 尼乌埃, 新西兰
			+ "|(om)" //阿曼
			+ "|(pa)|(pe)|(pf)|(pg)|(ph)|(pk)|(pl)|(pm)|(pn)|(pr)|(ps)|(pt)|(pw)|(py)" //巴拿马, 秘鲁, 法属玻里尼西亚, 巴布亚新几内亚, 菲律宾, 巴基斯坦, 波兰, 圣皮埃尔和密克隆, 皮特凯恩, 美国托管的波多黎各, 巴勒斯坦自治政府, 葡萄牙, 帛琉, 巴拉圭
			+ "|(qa)|(re)|(ro)|(rs)|(ru)|(rw)" // 卡塔尔, 留尼汪岛, 罗马尼亚, 塞尔维亚(Serbija), 俄罗斯联邦, 卢旺达
			+ "|(sa)|(sb)|(sc)|(sd)|(se)|(sg)|(sh)|(si)|(sj)|(sk)|(sl)|(sm)|(sn)|(so)|(sr)|(ss)|(st)|(su)|(sv)|(sx)|(sy)|(sz)"	// 沙特阿拉伯, 所罗门群岛, 塞舌尔, 苏丹, 瑞典, 新加坡, 圣赫勒拿, 斯洛文尼亚, 斯瓦尔巴群岛, 斯洛伐克, 塞拉利昂, 圣马力诺, 塞内加尔, 索马里, 苏里南, 南苏丹, 圣多美和普林西比, 苏联, 萨尔瓦多, 圣马丁, 叙利亚, 斯威士兰
			+ "|(tc)|(td)|(tf)|(tg)|(th)|(tj)|(tk)|(tl)|(tm)|(tn)|(to)|(tp)|(tr)|(tt)|(tv)|(tw)|(tz)" // 特克斯和凯科斯群岛, 乍得, 法国南部领地, 多哥, 泰国, 塔吉克斯坦, 托克劳群岛, 东帝汶, 土库曼斯坦, 突尼斯, 汤加, 以前的东帝汶, 土耳其, 千里达及托巴哥共和国, 图瓦卢, 台湾, 坦桑尼亚联合共和国
			+ "|(ua)|(ug)|(uk)|(um)|(us)|(uy)|(uz)" // 乌克兰, 乌干达, 英国, 美国边远岛屿, 美国, 乌拉圭, 乌兹别克斯坦
			+ "|(va)|(vc)|(ve)|(vg)|(vi)|(vn)|(vu)" //梵蒂冈城国, 圣文森特及格林纳丁斯,委内瑞拉, 英国属维尔京群岛, 美国属维尔京群岛, 越南, 瓦努阿图
			+ "|(wf)|(ws)" // 瓦利斯和富图纳群岛, 西萨摩亚
			+ "|(xk)" // 科索沃
			+ "|(ye)|(yt)|(yu)|(za)|(zm)|(zr)|(zw)" //也门, 马约特, 南斯拉夫, 南非, 赞比亚, 扎伊尔, 辛巴威(津巴布韦)
			+ ")(\\/[[\\u4e00-\\u9fa5]\\w#@%;:$()~_?!\\+\\-\\=\\.\\&]+)*(/?)", Pattern.CASE_INSENSITIVE);

	/**
	 * Matches one anchor element, case-insensitively. Group 1 is the attribute text after 'a' and
	 * group 2 is the visible text. Group 2 is matched lazily, so two anchors on one line stay
	 * separate. No DOTALL flag is set, so '.' does not cross a line break and an anchor whose text
	 * spans lines is not matched.
	 */
	private static final Pattern PATTERN_TAG = Pattern.compile("(?i)<a([^>]+)>(.+?)</a>", Pattern.CASE_INSENSITIVE);

	/**
	 * Finds href= inside an anchor's attribute text. Group 1 is the value, which is either
	 * double-quoted, single-quoted (both with their quotes) or unquoted up to whitespace, a quote
	 * or '>'. convertMsg strips the quotes afterwards.
	 */
	private static final Pattern PATTERN_LINK = Pattern.compile("\\s*(?i)href\\s*=\\s*(\"([^\"]*\")|'[^']*'|([^'\">\\s]+))", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Grey fill painted under thumbnails and previews before JPEG encoding. JPEG has no alpha
	 * channel, so transparent areas take this fixed colour. It is also the colour of the
	 * placeholder square in genThumbnailPhotoForTiff.
	 */
	public static final int BG_COLOR = Color.parseColor("#EBEBEB");
	
	/**
	 * Background of a search match when isSelected is false. HIGHLIGHT_SELECTED_COLOR, a stronger
	 * yellow, is used when isSelected is true.
	 */
	public static final int HIGHLIGHT_COLOR = Color.parseColor("#FFFF94");

	public static final int HIGHLIGHT_SELECTED_COLOR = Color.parseColor("#FFFF00");

	/**
	 * Highlight only, without link handling. When pattern is blank, msgstr is returned unchanged
	 * (not wrapped in a SpannableString). Otherwise every case-insensitive literal occurrence of
	 * pattern gets a yellow background and black text. Pattern.quote makes regex characters in the
	 * search text match themselves, so 'a.b' highlights 'A.B' but not 'axb'.
	 */
	public static CharSequence convertMsg(String msgstr, String pattern, boolean isSelected) {
		if (StringUtils.isBlank(pattern)) {
			return msgstr;
		}
		SpannableString spannableString = new SpannableString(msgstr);
		Pattern highlight = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
		Matcher matcher = highlight.matcher(spannableString);
		// find() resumes after the previous match, so matches never overlap. For example,
		// searching 'aa' in 'aaa' highlights only the first two characters.
		while (matcher.find()) {
			int from = matcher.start();
			int to = matcher.end();

			BackgroundColorSpan bgSpan = new BackgroundColorSpan(
					isSelected ? HIGHLIGHT_SELECTED_COLOR : HIGHLIGHT_COLOR);
			// Each setSpan has its own try, so a failure on the background span only logs and the
			// foreground span is still attempted.
			try {
				spannableString.setSpan(bgSpan, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, msgstr, e);
			}
			// Forces the matched characters to black, whatever colour the surrounding text uses,
			// so they show against the yellow background.
			ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.BLACK);
			try {
				spannableString.setSpan(fgSpan, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, msgstr, e);
			}
		}
		return spannableString;
	}

	/**
	 * Builds the displayed form of a message. It adds search highlights first, then one MyLinkSpan
	 * per anchor tag with the tag markup hidden by MyHideText spans. Unless skipWebSite is true,
	 * it also links web addresses found in the text between and after anchors. Every offset is
	 * computed on msgStr, so a non-null originStr is expected to hold the same characters. When
	 * originStr is null, a new SpannableString is built from msgStr, and that is the object
	 * returned.
	 */
	public static SpannableString convertMsg(SpannableString originStr, String msgStr, boolean skipWebSite, String pattern, boolean isSelected) {
		if (originStr == null) {
			originStr = new SpannableString(msgStr);
		}
		// 在处理Web连结之前，先处理搜寻相关工作
		handleTextSearch(originStr, msgStr, 0, pattern, isSelected);

		// currentPos is the end of the last anchor handled, so msgStr[currentPos, start) is the
		// plain text before the next anchor. That substring is scanned with currentPos as its
		// offset, which places spans found in it at their true index in the whole message.
		Matcher matcher = PATTERN_TAG.matcher(msgStr);
		int currentPos = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			// For example, in 'see x.com <a href=y>Y</a>' the anchor starts at index 10, so 'see
			// x.com ' (0 to 10) is scanned for web addresses first. When two anchors are adjacent,
			// currentPos equals start and nothing is scanned.
			if (!skipWebSite && currentPos != start) {
				handleTextWebLink(originStr, msgStr.substring(currentPos, start), currentPos);
			}
			// The link span covers exactly the visible text in group 2. The stretch from start to
			// linkStart (the opening tag) and from linkEnd to end (the closing tag) are hidden
			// instead.
			int linkStart = matcher.start(2), linkEnd = matcher.end(2);
			String group1 = matcher.group(1);
			String link = null;
			if (group1 != null) {
				Matcher m = PATTERN_LINK.matcher(group1);
				// When the attribute text has no href, the empty string is used, and a MyLinkSpan
				// with that empty target is still attached.
				String htmlLink = m.find() ? m.group(1) : "";
				// Both quote kinds are removed, so href="a.b", href='a.b' and href=a.b all give
				// the link a.b.
				link = (htmlLink != null) ? htmlLink.replaceAll("'", "").replaceAll("\"", "") : null;
				if (link != null) {
					MyLinkSpan linkSpan = new MyLinkSpan(link);
					try {
						originStr.setSpan(linkSpan, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} catch (Throwable e) {
						Log.e(TAG, msgStr, e);
					}
				}
			}
			// 隐藏 <a ...> 与 </a> 标签本身
			MyHideText spanOpenLink = new MyHideText();
			// For example, for '<a href=x>go</a>' at index 0, characters 0 to 10 and 12 to 16 are
			// hidden, and 10 to 12 ('go') carries the link.
			originStr.setSpan(spanOpenLink, start, linkStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			MyHideText spanCloseLink = new MyHideText();
			originStr.setSpan(spanCloseLink, linkEnd, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			currentPos = end;
		}
		// 不跳过网址时，才处理剩余文字的网址连结
		if (!skipWebSite && currentPos < msgStr.length()) {
			handleTextWebLink(originStr, msgStr.substring(currentPos), currentPos);
		}
		return originStr;
	}

	private static void handleTextWebLink(SpannableString text, String txt, int offset) {
		Matcher matcher = HAS_HTTP_PREFIX_URL.matcher(txt);
		int begin = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String url = txt.substring(start, end);
			// begin is the end of the previous match, or 0. A non-empty gap before this match is
			// passed on with its absolute start, begin + offset, so nested passes keep correct
			// positions.
			if (begin != start) {
				handleTextWebLink1(text, txt.substring(begin, start), begin + offset);
			}
			MyLinkSpan linkSpan = new MyLinkSpan(url);
			try {
				text.setSpan(linkSpan, start + offset, end + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, txt, e);
			}
			begin = end;
		}
		// Sends the text after the last match, or all of txt when nothing matched, to the next
		// pass.
		if (begin < txt.length()) {
			handleTextWebLink1(text, txt.substring(begin), begin + offset);
		}
	}

	private static void handleTextWebLink1(SpannableString text, String txt, int offset) {
		Matcher matcher = HAS_WWW_AS_PREFIX_URL.matcher(txt);
		int begin = 0;
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			String url = txt.substring(start, end);
			if (begin != start) {
				handleTextWebLink2(text, txt.substring(begin, start), begin + offset);
			}
			MyLinkSpan linkSpan = new MyLinkSpan(url);
			try {
				text.setSpan(linkSpan, start + offset, end + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, txt, e);
			}
			begin = end;
		}
		if (begin < txt.length()) {
			handleTextWebLink2(text, txt.substring(begin), begin + offset);
		}
	}

	/**
	 * Last pass: it links each bare-domain match and forwards nothing further. Here end holds the
	 * match start and begin holds the match end. For example, 'visit abc.net/x' yields a link over
	 * 6 to 15, shifted by offset.
	 */
	private static void handleTextWebLink2(SpannableString text, String txt, int offset) {
		Matcher matcher = NO_HTTP_PREFIX_URL.matcher(txt);
		int begin = 0, end = 0;
		while (matcher.find()) {
			end = matcher.start();
			String url = txt.substring(end, matcher.end());
			begin = end + url.length();
			MyLinkSpan linkSpan = new MyLinkSpan(url);
			try {
				text.setSpan(linkSpan, end + offset, begin + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, txt, e);
			}
		}
	}

	/**
	 * Same highlighting as the short convertMsg, but it adds spans to an existing spannable with
	 * every index shifted by offset, and it returns at once for a blank pattern. convertMsg calls
	 * it with offset 0 before any link span is set, so a highlight and a link can cover the same
	 * characters.
	 */
	private static void handleTextSearch(SpannableString text, String txt, int offset, String pattern, boolean isSelected) {
		if (StringUtils.isBlank(pattern)) {
			return;
		}
		Pattern highlight = Pattern.compile(Pattern.quote(pattern), Pattern.CASE_INSENSITIVE);
		Matcher matcher = highlight.matcher(txt);
		while (matcher.find()) {
			int from = matcher.start();
			int to = matcher.end();

			BackgroundColorSpan bgSpan = new BackgroundColorSpan(
					isSelected ? HIGHLIGHT_SELECTED_COLOR : HIGHLIGHT_COLOR);
			// Converts positions within txt into positions within text.
			from+=offset;
			to+=offset;
			
			try {
				text.setSpan(bgSpan, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, txt, e);
			}
			
			ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.BLACK);
			try {
				text.setSpan(fgSpan, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Throwable e) {
				Log.e(TAG, txt, e);
			}			
		}
	}

	/**
	 * Grabs a representative frame of the video at filepath and scales it down so its longer side
	 * is at most MAX_SIZE_PREVIEW. Returns null when no frame can be read. An exception from
	 * setDataSource, for example for a missing file, is not caught and reaches the caller after
	 * the retriever is closed.
	 */
	public static Bitmap createVideoThumbnail(String filepath) {
		Bitmap videoBitmap = null;
        MediaMetadataRetriever retirever = null;
        
		try {
            retirever = new MediaMetadataRetriever();
            retirever.setDataSource(filepath);
            // A negative time makes the retriever ignore the time position and return any frame it
            // considers representative.
            videoBitmap = retirever.getFrameAtTime(-1);
		} finally {
			if (retirever != null) {
				try {
					// A failure to close only logs, so a frame that was already read is still
					// returned.
					retirever.close();
				} catch (IOException ex) {
					Log.e("ChatActionUtil", "ERROR:" + ex.getMessage(), ex);
				}
			}
		}

		if (videoBitmap == null) {
			return null;
		}
		
		int w = videoBitmap.getWidth();
		int h = videoBitmap.getHeight();

		// For example, a 1280x720 frame gives zoom 200/1280 = 0.15625 and a result of 200x113,
		// since 112.5 rounds up. A frame of 200x150 or smaller is returned untouched.
		float largestOne = (float) Math.max(w, h);
		if (largestOne > MAX_SIZE_PREVIEW) {
			float zoom = MAX_SIZE_PREVIEW / largestOne;
			videoBitmap = Bitmap.createScaledBitmap(videoBitmap, Math.round(w * zoom), Math.round(h * zoom), true);
		}

		return videoBitmap;
	}

	/**
	 * Names a new file in the app-specific media folder from a fixed prefix, the current time from
	 * DateTimeUtil and the suffix. The file itself is not created. When external storage is
	 * unavailable the folder is null, and the File constructor then treats the name as a relative
	 * path.
	 */
	public static File createLocalImageFile(Context context, String suffix) {
		String fileName = "EZUC-" + DateTimeUtil.getCurrentTimeForFileName() + "." + suffix;
		File imageFile =  new File(getFolderForMediaLocal(context), fileName);
		return imageFile;
	}

	/**
	 * Same naming and folder as createLocalImageFile. Only the returned variable name differs.
	 */
	public static File createLocalVideoFile(Context context, String suffix) {
		String fileName = "EZUC-" + DateTimeUtil.getCurrentTimeForFileName() + "." + suffix;
		File videoFile = new File(getFolderForMediaLocal(context), fileName);
		return videoFile;
	}
	
	/**
	 * The 'media' folder under the app-specific external files area, created on first use. It is
	 * null when that storage is not available. The mkdirs result is ignored.
	 */
	public static File getFolderForMediaLocal(Context context) {
		File dir = context.getExternalFilesDir("media");
		if (dir != null) {
			if (!dir.exists()) {
				dir.mkdirs();
			}
		}
		return dir;
	}

	/**
	 * Time-based name in the shared Pictures subfolder. A null or empty suffix falls back to png.
	 */
	public static File createPublicImageFile(String suffix) {
		if (TextUtils.isEmpty(suffix)) {
			suffix = "png";
		}
		String fileName = "EZUC-" + DateTimeUtil.getCurrentTimeForFileName() + "." + suffix;
		return new File(getPublicFolderForPictures(), fileName);
	}

	/**
	 * Time-based name in the shared Movies subfolder. A null or empty suffix falls back to mp4.
	 */
	public static File createPublicMovieFile(String suffix) {
		if (TextUtils.isEmpty(suffix)) {
			suffix = "mp4";
		}
		String fileName = "EZUC-" + DateTimeUtil.getCurrentTimeForFileName() + "." + suffix;
		return new File(getPublicFolderForMovies(), fileName);
	}

	/**
	 * Subfolder of the shared Pictures directory, named with a fixed prefix plus 'Pictures' and
	 * created if missing. savePictureToMediaStore uses the same relative path on Android 10 and
	 * later, so both of its branches put images into one folder.
	 */
	public static File getPublicFolderForPictures() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File subDir = new File(dir, "EZUC+ " + Environment.DIRECTORY_PICTURES);
		if (!subDir.exists()) {
			subDir.mkdirs();
		}
		return subDir;
	}

	/**
	 * Movies counterpart of getPublicFolderForPictures. Its name matches the RELATIVE_PATH that
	 * saveVideoToMediaStore uses on Android 10 and later.
	 */
	public static File getPublicFolderForMovies() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File subDir = new File(dir, "EZUC+ " + Environment.DIRECTORY_MOVIES);
		if (!subDir.exists()) {
			subDir.mkdirs();
		}
		return subDir;
	}
	
	/**
	 * Delegates to calculateFileSizeNotitle and returns the same text.
	 */
	public static String calculateFileSize(long fileSize) {
		return calculateFileSizeNotitle(fileSize);
	}

	/**
	 * Sizes above 1,048,576 bytes are shown in MB with at most two decimals; for example,
	 * 1,572,864 gives '1.5 MB', with the default locale's decimal separator. Every other size is
	 * whole KB rounded down, so 1,500 gives '1 KB', 500 gives '0 KB' and exactly 1,048,576 gives
	 * '1024 KB'. A negative size stays in the KB branch.
	 */
	public static String calculateFileSizeNotitle(long fileSize) {
		String fileSizeStr = "";
		if (fileSize > 1024L * 1024L) {
			DecimalFormat format = new DecimalFormat("#.##");// 2 digit decimal
			fileSizeStr = format.format(((double) fileSize) / 1024.0 / 1024.0) + " MB";
		} else {
			fileSizeStr = fileSize / 1024L + " KB";
		}
		return fileSizeStr;
	}

	/**
	 * Returns false only when the remain-logged-in preference is on and the host, login ID and
	 * password are all stored and non-blank. Any single missing item counts as not logged in.
	 */
	public static boolean isNotLogin(Context context) {
		return (!PreferencesUtil.isRemainLoggedIn(context) || StringUtils.isBlank(PreferencesUtil.getHost(context)) || StringUtils
				.isBlank(PreferencesUtil.getLoginID(context)) || StringUtils.isBlank(PreferencesUtil.getLoginPWD(context)));
	}

	/**
	 * Appends the literal '17' before String.hashCode, which is fixed by the language, so the
	 * value is stable across runs. A null str hashes 'null17' and does not throw.
	 */
	public static int getIntHash(String str) {
		return (str+"17").hashCode();
	}
	
	/**
	 * Opens the image pager for one message, putting chatId, mainType and the message id in the
	 * extras under 'chatId', 'mainType' and 'messageId'.
	 */
	public static void showImageViewer(Context context, String chatId, int mainType, long id) {
		Bundle bundle = new Bundle();
		bundle.putString("chatId", chatId);
		bundle.putInt("mainType", mainType);
		bundle.putLong("messageId", id);
        Intent intent = new Intent(context, ShowImagePagerActivity.class);
        intent.putExtras(bundle);
        context.startActivity(intent);
	}
	
	/**
	 * Opens the video player with the same three extras and keys as showImageViewer.
	 */
	public static void previewVideo(Activity activity, String chatId, int mainType, long id) {
		Intent intent = new Intent(activity, PlayVideoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("chatId", chatId);
		bundle.putInt("mainType", mainType);
		bundle.putLong("messageId", id);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	/**
	 * Opens a map app through a geo: URI at the given coordinates, with a query label and zoom
	 * level 12. The label is 'lat,lng' followed by '(name - address)', '(address)' or '(name)',
	 * depending on which parts are non-blank. For example, 25.0, 121.5 with only the name 'Office'
	 * gives the label '25.0,121.5(Office)' before encoding.
	 */
	public static void showLocation(Activity activity, double latitude, double longitude, String name, String address) {
		String rawUri = "geo:" + latitude + "," + longitude;
		
		String mapText = latitude + "," + longitude; 
		
		if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(address)) {
			mapText += "(" + name + " - " + address + ")";
		} else if (StringUtils.isBlank(name) && StringUtils.isNotBlank(address)) {
			mapText += "(" + address + ")";
		} else if (StringUtils.isNotBlank(name) && StringUtils.isBlank(address)) {
			mapText += "(" + name + ")";
		}
		
		// Uri.encode escapes commas, spaces, '&' and '=', so the label cannot split or extend the
		// query string.
		rawUri += "?q=" + Uri.encode(mapText) + "&z=12";
		Uri uri = Uri.parse(rawUri);
		
		Intent mapApp = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = activity.getPackageManager();
		// Checks for a handler before starting. When no installed app accepts this geo: intent, a
		// toast is shown and startActivity is never called.
		List<ResolveInfo> activities = packageManager.queryIntentActivities(mapApp, PackageManager.MATCH_DEFAULT_ONLY);
		boolean isIntentSafe = activities.size() > 0;

		// Start an activity if it's safe
		if (isIntentSafe) {
			activity.startActivity(mapApp);
		} else {
			
			// 没有地图应用程序
			ToastUtil.show(activity, activity.getString(R.string.setting_warning_no_map_app_found), Toast.LENGTH_SHORT);
		}		
	}

	/**
	 * Resolves a drawable by its resource name at run time. Returns 0 when the package has no
	 * drawable with that name.
	 */
	public static int getDrawableRes(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Asks the system installer to install the APK, passed as a content URI from the app's
	 * FileProvider with a read grant. file must lie under a path that the provider shares, or
	 * getUriForFile throws IllegalArgumentException. FLAG_ACTIVITY_NEW_TASK lets a context that is
	 * not an activity start the installer.
	 */
	public static void InstallApplication(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		Uri apkUri = FileProvider.getUriForFile(context, "com.torbeto.mobileapp.ezuc.provider", file);
		intent.setData(apkUri);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return;
	}
	
	/**
	 * Launches the contact selector through the caller's result launcher, so the selection arrives
	 * in that launcher's callback. chatId is added only when non-null. The search key travels
	 * under 'type', next to the 'singleselect' and 'PURPOSE_MODE' extras.
	 */
	public static void showContactsPicker(Activity activity, String chatId, String searchKey, boolean isSingleSelect, int PURPOSE_MODE, ActivityResultLauncher<Intent> activityResultLauncher) {
		Intent intent = new Intent(activity, SelectContactsActivity.class);
		Bundle bundle = new Bundle();
		if (chatId != null) {
			bundle.putString("chatId", chatId);
		}
		bundle.putBoolean("singleselect", isSingleSelect);
		bundle.putString("type", searchKey);
		bundle.putInt("PURPOSE_MODE", PURPOSE_MODE);
		intent.putExtras(bundle);
		activityResultLauncher.launch(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}
	
	/**
	 * Fragment variant of showContactsPicker. Unlike the activity version, it always puts chatId,
	 * even when null. It uses getActivity both for the intent and for the transition, so the
	 * fragment must be attached when this is called.
	 */
	public static void showContactsPicker(Fragment fragment, String chatId, String searchKey, boolean isSingleSelect, int PURPOSE_MODE, ActivityResultLauncher<Intent> activityResultLauncher) {
		FragmentActivity activity = fragment.getActivity();
		Intent intent = new Intent(activity, SelectContactsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("chatId", chatId);
		bundle.putBoolean("singleselect", isSingleSelect);
		bundle.putString("type", searchKey);
		bundle.putInt("PURPOSE_MODE", PURPOSE_MODE);
		intent.putExtras(bundle);
		activityResultLauncher.launch(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Cancelable waiting dialog with the default waiting text. The dialog is returned so the
	 * caller can dismiss it.
	 */
	public static WaitDialogFragment showWaitingDialog(FragmentActivity activity) {
		return showWaitingDialog(activity, activity.getString(R.string.common_label_waiting), true);
	}
	
	/**
	 * Default waiting text, with the caller choosing whether back press or an outside tap may
	 * close the dialog.
	 */
	public static WaitDialogFragment showWaitingDialog(FragmentActivity activity, boolean cancelable) {
		return showWaitingDialog(activity, activity.getString(R.string.common_label_waiting), cancelable);
	}
	
	/**
	 * Both other FragmentActivity overloads end here. The dialog is added with no tag, so the
	 * returned instance is the handle for dismissing it.
	 */
	public static WaitDialogFragment showWaitingDialog(FragmentActivity activity, String msg, boolean cancelable) {
		WaitDialogFragment progressDialog = new WaitDialogFragment(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.show(activity.getSupportFragmentManager(), null);
		return progressDialog;
	}

	/**
	 * Variant for callers that hold only a FragmentManager. Nothing is returned, so the tag is the
	 * way to find the dialog again with findFragmentByTag.
	 */
	public static void showWaitingDialog(FragmentManager fragmentManager, String msg, boolean cancelable, String tag) {
		WaitDialogFragment progressDialog = new WaitDialogFragment(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.show(fragmentManager, tag);
	}

	/**
	 * Download progress dialog that back press and outside taps cannot dismiss, since
	 * setCancelable is false. The cancel listener is handed to the dialog, and the tag identifies
	 * the dialog in the activity's fragment manager.
	 */
	public static ProgressDialogFragment showDownloadingDialog(FragmentActivity activity, ProgressDialogFragment.OnCancelListener cancelListener, String tag) {
		ProgressDialogFragment progressDialog = new ProgressDialogFragment(activity.getString(R.string.media_file_downloading));
		progressDialog.setCancelable(false);
		progressDialog.setCancelListener(cancelListener);
		progressDialog.show(activity.getSupportFragmentManager(), tag);
		return progressDialog;
	}
	
	/**
	 * Opens a chooser for an ACTION_SEND intent. Nothing happens unless activity is non-null and
	 * both chooseTitle and subject are non-blank. In the intent, subject is used as the MIME type,
	 * orgDept as EXTRA_SUBJECT and idmsg as the body. email, when non-null, becomes the only
	 * recipient.
	 */
	public static void doSendEmail(Activity activity, String orgDept, String email, String idmsg, String subject, String chooseTitle) {
		if (activity != null) {
			if (StringUtils.isNotBlank(chooseTitle) && StringUtils.isNotBlank(subject)) {
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(subject);
				if (email != null) {
					String[] recipients = new String[] { email };
					intent.putExtra(Intent.EXTRA_EMAIL, recipients);
				}
				intent.putExtra(Intent.EXTRA_SUBJECT, orgDept);
				intent.putExtra(Intent.EXTRA_TEXT, idmsg);
				activity.startActivity(Intent.createChooser(intent, chooseTitle));
			}
		}
	}
	
	/**
	 * Ignores a null context or a blank id. When WebAgent.isLogin is false, a connection-failure
	 * toast naming the app is shown and nothing is sent. Otherwise the add request is handed to
	 * the WebAgent instance.
	 */
	public static void doAddMyFavorite(Context context, String itemId, int itemType) {
		if (context != null) {
			if (StringUtils.isNotBlank(itemId)) {
		
				if (!WebAgent.isLogin) {
					ToastUtil.show(context, context.getString(R.string.network_server_connect_fail_try_later, context.getString(R.string.app_name)), Toast.LENGTH_SHORT);
					return;
				}
				WebAgent.getInstance(context).addFavorite(itemId, itemType);
			}
		}
	}
	
	/**
	 * Same checks and toast as doAddMyFavorite, but it asks WebAgent to remove the item.
	 */
	public static void doRemoveMyFavorite(Context context, String itemId, int itemType) {
		if (context != null) {
			if (StringUtils.isNotBlank(itemId)) {
				if (!WebAgent.isLogin) {
					ToastUtil.show(context, context.getString(R.string.network_server_connect_fail_try_later, context.getString(R.string.app_name)), Toast.LENGTH_SHORT);
					return;
				}
				WebAgent.getInstance(context).removeFavorite(itemId, itemType);
			}
		}		
	}

	/**
	 * Opens localFile in an outside app that the user picks from a chooser. The file is exposed as
	 * a content URI from the app's FileProvider. Read and write access is granted through the
	 * intent flags and also explicitly to each package that resolves the intent, so whichever
	 * candidate is picked can use the URI. A null or missing file only shows a 'not exist' toast.
	 */
	public static void startOpenFile(Activity activity, File localFile, String mimeType) {
		if (localFile != null && localFile.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Uri uri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", localFile);
			intent.setDataAndType(uri, mimeType);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// On Android 11 and later the intent is marked to require a handler that is not a
			// browser.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				intent.addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);
			}
			PackageManager packageManager = activity.getPackageManager();
			List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// An empty resolve list means no installed app accepts this URI and MIME type, so a
			// toast naming the type is shown and nothing is started.
			if (resInfoList.isEmpty()) {
				ToastUtil.show(activity, activity.getString(R.string.media_file_open_failed, mimeType), Toast.LENGTH_LONG);
			} else {
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}				
				try {
					activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.common_title_selection)));
				} catch (android.content.ActivityNotFoundException ex) {
					ToastUtil.show(activity, activity.getString(R.string.media_file_open_failed, mimeType), Toast.LENGTH_LONG);
				}
			}
		} else {

			// 該文件不存在
			ToastUtil.show(activity, activity.getString(R.string.media_file_not_exist), Toast.LENGTH_LONG);
		}
	}

	// 發送廣播通知,通知相冊更新
	public static void sendMediaFileScan(Context context, File f) {

		// this causes the newly saved image to be indexed ans shown in the
		// photo
		// gallery
		Uri contentUri = Uri.fromFile(f);
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

	public static Uri savePictureToMediaStore(Context context, File pictureFile, String mimeType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, pictureFile.getName());
			if (mimeType != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			} else {
				values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtil.getFileMimeType(pictureFile.getName()));
			}
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EZUC+ " + Environment.DIRECTORY_PICTURES);
			// IS_PENDING = 1 keeps the new item hidden from other apps while its bytes are
			// written. It is reset to 0 after the copy; if the copy throws, the item is deleted
			// and null is returned.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);

			Uri pictureUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			if (pictureUri != null) {
				InputStream inputStream = null;
				OutputStream os = null;
				try {
					inputStream = new FileInputStream(pictureFile);
					os = context.getContentResolver().openOutputStream(pictureUri);
					if (os != null) {
						// Copies in 4 KB chunks. byteCnt limits each write to the bytes actually
						// read, so the last partial chunk is written without padding, and read
						// returns -1 only at the end of the file.
						byte[] buff = new byte[4096];
						int byteCnt = 0;
						while ((byteCnt = inputStream.read(buff)) != -1) {
							os.write(buff, 0, byteCnt);
						}
						os.flush();
						inputStream.close();
						os.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "exception while writing video: ", e);
					resolver.delete(pictureUri, null, null);
					return null;
				} finally {
					closeStream(inputStream);
					closeStream(os);
				}
				// values is reused for the update. Clearing it makes the update change only
				// IS_PENDING and not the name, type or path set before the insert.
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(pictureUri, values, null, null);
			}
			return pictureUri;
		} else {
			// The public file takes a new time-based name. Only the extension of pictureFile's
			// name is kept.
			File publicFile = createPublicImageFile(FileUtil.getFileExtension(pictureFile.getName()));
			FileUtil.copyFile(pictureFile, publicFile);
			InputStream inputStream = null;
			OutputStream os = null;
			try {
				inputStream = new FileInputStream(pictureFile);
				// append=false truncates publicFile before the byte loop writes into it.
				os = new FileOutputStream(publicFile, false);

				byte[] buff = new byte[4096];
				int byteCnt = 0;
				while ((byteCnt = inputStream.read(buff)) != -1) {
					os.write(buff, 0, byteCnt);
				}
				os.flush();
				inputStream.close();
				os.close();

			} catch (Exception e) {
				Log.e(TAG, "exception while writing video: ", e);
			} finally {
				closeStream(inputStream);
				closeStream(os);
			}
			sendMediaFileScan(context, publicFile);
			return Uri.fromFile(publicFile);
		}
	}

	/**
	 * Video counterpart of savePictureToMediaStore. It has the same two branches and the same
	 * null, delete and fallback rules, but uses the Video table, the Movies relative path and the
	 * Movies folder.
	 */
	public static Uri saveVideoToMediaStore(Context context, File videoFile, String mimeType) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();

			// 设置影片的文件名称
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.getName());

			// 设置影片的类型
			if (mimeType != null) {
				values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
			} else {
				values.put(MediaStore.MediaColumns.MIME_TYPE, FileUtil.getFileMimeType(videoFile.getName()));
			}
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/EZUC+ " + Environment.DIRECTORY_MOVIES);

			// 設置影片處於 Pending 狀態
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);

			// Inserts into the Video collection so the new row is typed as video. A null result
			// skips the copy, and null is returned.
			Uri pictureUri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			if (pictureUri != null) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(videoFile);
					os = context.getContentResolver().openOutputStream(pictureUri);
					if (os != null) {
						byte[] buff = new byte[4096];
						int byteCnt = 0;
						while ((byteCnt = is.read(buff)) != -1) {
							os.write(buff, 0, byteCnt);
						}
						os.flush();
						is.close();
						os.close();
					}
				} catch (Exception e) {
					Log.e(TAG, "exception while writing video: ", e);
					resolver.delete(pictureUri, null, null);
					return null;
				} finally {
					closeStream(is);
					closeStream(os);
				}
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(pictureUri, values, null, null);
			}
			return pictureUri;
		} else {
			File publicFile = createPublicMovieFile(FileUtil.getFileExtension(videoFile.getName()));
			FileUtil.copyFile(videoFile, publicFile);
			InputStream is = null;
			OutputStream os = null;
			try {
				is = new FileInputStream(videoFile);
				os = new FileOutputStream(publicFile, false);

				byte[] buff = new byte[4096];
				int byteCnt = 0;
				while ((byteCnt = is.read(buff)) != -1) {
					os.write(buff, 0, byteCnt);
				}
				os.flush();
				is.close();
				os.close();

			} catch (Exception e) {
				Log.e(TAG, "exception while writing video: ", e);
			} finally {
				closeStream(is);
				closeStream(os);
			}
			sendMediaFileScan(context, publicFile);
			return Uri.fromFile(publicFile);
		}
	}

	/**
	 * ACTION_DIAL only places the number in the dialer and does not start the call. The number is
	 * appended to 'tel:' as given, without encoding.
	 */
	public static void startMobileDialOut(Activity activity, String mobile) {
		Intent intentPhone = new Intent();
		intentPhone.setAction(Intent.ACTION_DIAL);
		intentPhone.setData(Uri.parse("tel:" + mobile));
		activity.startActivity(intentPhone);
	}

	/**
	 * Opens a mail app with recipients, subject, body and one attachment exposed through the
	 * FileProvider, with read and write grants set as flags. The type message/rfc822 asks for mail
	 * handlers. It is started without a chooser. When no handler exists, ActivityNotFoundException
	 * is caught and a toast with an empty type name is shown.
	 */
	public static void startEmailFileApp(Activity activity, String[] to, String subject, String text, File attach) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.setType("message/rfc822");

		Uri screenShotUri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", attach);
		if (screenShotUri != null) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, screenShotUri);
		}
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.startActivity(emailIntent);
		} catch (android.content.ActivityNotFoundException ex) {

			// 沒有郵件工具
			ToastUtil.show(activity, activity.getString(R.string.media_file_open_failed, ""), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Shares one file through a chooser titled chooseTitle. Access to the FileProvider URI is
	 * granted only through the intent flags, without the per-package grants that startOpenFile
	 * adds. When nothing can take the type, a toast naming mimeType is shown.
	 */
	public static void startShareFile(Activity activity, String chooseTitle, File localFile, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", localFile));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		try {
			activity.startActivity(Intent.createChooser(intent, chooseTitle));
		} catch (android.content.ActivityNotFoundException ex) {

			// 該型態的文件無法分享
			ToastUtil.show(activity, activity.getString(R.string.media_file_open_failed, mimeType), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Opens the chat room for chatId. A trimmed search key and the 'role' value are added only
	 * when they are non-blank. A null activity or a blank chatId only logs an error. Unlike
	 * doNaviChat and startChat, it does not call ChatRoomManager.checkAndGenerateChatRoomData
	 * first.
	 */
	public static void startChatConference(Activity activity, String chatId, String keyword, String from) {
		if (activity != null && StringUtils.isNotBlank(chatId)) {
			Intent intent = new Intent(activity, ChatRoomActivity.class);
			Bundle extras = new Bundle();
			extras.putString("chatId", chatId);
	        if (StringUtils.isNotBlank(keyword)) {
	        	extras.putString("searchKey", keyword.trim());
	        }
	        if (StringUtils.isNotBlank(from)) {
	            extras.putString("role", from);
	        }
	        intent.putExtras(extras);
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			Log.e(TAG, "Invalid parameters for chat!");
		}
	}

	/**
	 * Returns true when nothing is started (no activity, or already in this chat room), false otherwise.
	 */
	public static boolean startChat(Activity activity, String chatId, String keyword) {
		if (activity == null) {
			return true;
		}
		// Compares chatId with the id the current ChatRoomActivity was started with, so asking for
		// the room that is already open starts nothing and returns true.
		if (chatId != null && (activity instanceof ChatRoomActivity)) {
			String nowChatId = ((ChatRoomActivity) activity).getIntent().getStringExtra("chatId");
			if (chatId.equals(nowChatId)) {
				Log.i(TAG, "already in chatroom now.");
				return true;
			}
		}

		// From MainActivity the target opens directly on top of it. A null chatId means the call
		// history screen instead of a chat, and the return value is false in both cases.
		if (activity instanceof MainActivity) {
			if (chatId!=null) {
				doNaviChat(activity, chatId, keyword,true);
			} else {
				doNaviPhoneHistory(activity);
			}
			return false;
		} else {
			boolean isPhone = (activity instanceof PhoneActivity);

			// From any other screen a new back stack is built, with MainActivity on tab '0' at the
			// bottom and the chat or call history on top, so Back from the target leads to
			// MainActivity.
			TaskStackBuilder builder = TaskStackBuilder.create(activity);
			Intent parent = new Intent(activity, MainActivity.class);
			parent.putExtra("tab", "0");
			builder.addNextIntent(parent);

			if (chatId!=null) {
				Intent mainIntent = new Intent(activity, ChatRoomActivity.class);
				Bundle extras = new Bundle();
				// Makes sure local chat room data exists for chatId before the room is opened.
				// startChatInfo and doNaviChat make the same call before their screens start.
				ChatRoomManager.checkAndGenerateChatRoomData(activity, chatId, null, false);
				extras.putString("chatId", chatId);
		        if (StringUtils.isNotBlank(keyword)) {
		        	extras.putString("searchKey", keyword.trim());
		        }
				mainIntent.putExtras(extras);
				builder.addNextIntent(mainIntent);
			} else {
				builder.addNextIntent(new Intent(activity, PhoneHistoryActivity.class));
			}

			builder.startActivities();
			// Leaving PhoneActivity slides in from the left. Every other caller slides in from the
			// right.
			if (!isPhone) {
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			} else {
				activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
			return false;
		}
	}

	/**
	 * Opens the information screen of a room after ensuring its local data exists. A null chatId
	 * is ignored.
	 */
	public static void startChatInfo(Activity activity, String chatId) {
		if (chatId == null) {
			return;
		}
		Intent mainIntent = new Intent(activity, ChatRoomInformationActivity.class);
		Bundle extras = new Bundle();
		ChatRoomManager.checkAndGenerateChatRoomData(activity, chatId, null, false);
		extras.putString("chatId", chatId);

		mainIntent.putExtras(extras);
		activity.startActivity(mainIntent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Opens call history on top of the current screen with the forward slide animation.
	 */
	public static void doNaviPhoneHistory(Activity activity) {
		Intent mainIntent = new Intent(activity, PhoneHistoryActivity.class);
		activity.startActivity(mainIntent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Opens a chat room on top of the current screen. The search key is trimmed and added only
	 * when it is non-blank. isForward picks the animation: true slides in from the right, false
	 * from the left. A null chatId is ignored.
	 */
	public static void doNaviChat(Activity activity, String chatId, String keyword, boolean isForward) {
		if (chatId == null) {
			return;
		}
		Intent mainIntent = new Intent(activity, ChatRoomActivity.class);
		ChatRoomManager.checkAndGenerateChatRoomData(activity, chatId, null, false);
		Bundle extras = new Bundle();
		extras.putString("chatId", chatId);
        if (StringUtils.isNotBlank(keyword)) {
        	extras.putString("searchKey", keyword.trim());
        }
		mainIntent.putExtras(extras);
		activity.startActivity(mainIntent);
		if (isForward) {
			activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		} else {
			activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	/**
	 * CLEAR_TOP removes the screens above an existing PhoneActivity in the task instead of
	 * stacking another copy on top of them.
	 */
	public static void gotoPhoneActivity(Activity activity) {
		Intent intent = new Intent(activity, PhoneActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Starts a new stack with MainActivity on tab '0' under PhoneIncomeActivity, so leaving the
	 * incoming screen lands on MainActivity.
	 */
	public static void gotoIncomingActivity(Activity activity) {
		TaskStackBuilder builder = TaskStackBuilder.create(activity);
		Intent parent = new Intent(activity, MainActivity.class);
		parent.putExtra("tab", "0");
		builder.addNextIntent(parent);
		builder.addNextIntent(new Intent(activity, PhoneIncomeActivity.class));
		builder.startActivities();
	}

	/**
	 * Opens contact details in mode 0.
	 */
	public static void startContactInfo(Activity activity, String contactDbId) {
		startContact(activity, contactDbId, 0);
	}

	/**
	 * Turns the mobile contact id into the numeric id the other overload takes, using
	 * JidUtil.trimMobileContactId.
	 */
	public static void startPhoneAddressBook(Activity activity, String mobile) {
		startPhoneAddressBook(activity,JidUtil.trimMobileContactId(mobile));
	}

	/**
	 * Opens one address book entry, passing its numeric id under 'id'.
	 */
	public static void startPhoneAddressBook(Activity activity, long dbId) {
        Intent intent = new Intent(activity, PhoneAddressBookInfoActivity.class);
		Bundle extras = new Bundle();
		extras.putLong("id", dbId);
		intent.putExtras(extras);
        activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Opens contact details with the id under 'contactid' and showNoChatMode under 'type'. In this
	 * class the modes passed are 0 (startContactInfo) and 3 (startViewContact).
	 */
	public static void startContact(Activity activity, String contactDbId, int showNoChatMode) {
        Intent intent = new Intent(activity, ContactInfoActivity.class);
		intent.putExtra("contactid", contactDbId);
		intent.putExtra("type", showNoChatMode);
        activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
	}

	/**
	 * Converts the numeric id to text and opens contact details in mode 3.
	 */
	public static void startViewContact(Activity activity, long contactId) {
		startContact(activity, String.valueOf(contactId), 3);
	}
	
	/**
	 * Starts a camera app that saves the photo into one fixed file in the external cache folder,
	 * exposed through the FileProvider. Every call reuses that file name, so an earlier photo
	 * there is overwritten. With EXTRA_OUTPUT set, the picture is written to that file, and the
	 * result comes back through the launcher. Write and read access is granted to every package
	 * that answers the capture action.
	 */
	public static void takePhoto(Activity activity, ActivityResultLauncher<Intent> activityResultLauncher) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		Uri contentUri = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", new File(activity.getExternalCacheDir(), "uc_photo.jpg"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}						
		
		activityResultLauncher.launch(intent);
	}

	/**
	 * Lets the user pick any image through ACTION_PICK. The chosen item's URI arrives in the
	 * launcher's callback.
	 */
	public static void pickPhoto(ActivityResultLauncher<Intent> activityResultLauncher) {
		Intent intent = new Intent("android.intent.action.PICK", null);
		intent.setType("image/*");
		activityResultLauncher.launch(intent);
	}

	/**
	 * Sends origUri to an outside crop activity and asks for a square (aspect 1:1) JPEG. Its width
	 * and height are 110 dp each, converted to pixels by CommonUtil. return-data is false and
	 * EXTRA_OUTPUT points at file through its FileProvider URI, so the cropped image is written to
	 * file rather than returned inline. The source and output URIs are both granted to every
	 * package that answers the action.
	 */
	public static void cropPhoto(Uri origUri, Activity activity, ActivityResultLauncher<Intent> activityResultLauncher, File file) {
		final int PHOTO_WIDTH = CommonUtil.convertDpToPixel(activity, 110.0F);
		final int PHOTO_HEIGHT = CommonUtil.convertDpToPixel(activity, 110.0F);

		Uri uriCacheAvatar = FileProvider.getUriForFile(activity, "com.torbeto.mobileapp.ezuc.provider", file);

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(origUri, "image/*");
		intent.putExtra("crop", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCacheAvatar);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", PHOTO_WIDTH);
		intent.putExtra("outputY", PHOTO_HEIGHT);

		intent.putExtra("return-data", false);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

		List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;
			activity.grantUriPermission(packageName, origUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.grantUriPermission(packageName, uriCacheAvatar, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		activityResultLauncher.launch(intent);
	}

	/**
	 * Case-insensitive 'contains' filter over a mixed list. A LiteContact is tested on its full
	 * name from ContactManager, while LiteMyContact and LiteConferenceRoom are tested on getName.
	 * Items of other types and items with blank names are dropped. A blank query returns a copy of
	 * the whole list, and a null list gives an empty list. The result is always a new list.
	 */
	public static <T> List<T> doFilterContactData(List<T> stateList, String involvedStr) {
		List<T> stateDataList = new ArrayList<T>();
		
		if (StringUtils.isBlank(involvedStr)) {
			
			// 沒有入力,要把整個資料傳回去
			if (stateList!=null) {
				stateDataList.addAll(stateList);	
			}
		} else {
			// The query is upper-cased in Locale.US, quoted and wrapped as .*query.*, so matches()
			// acts as a substring test. For example, 'ann' becomes .*\QANN\E.*, which matches the
			// upper-cased name 'JOANNA'. Locale.US keeps the case mapping the same on every device
			// locale.
			String involved = String.format(".*%s.*", Pattern.quote(involvedStr.toUpperCase(Locale.US)));
			if (stateList!=null) {
				for (T orgObj : stateList) {
					if (orgObj instanceof LiteContact) {
						LiteContact orgContact = (LiteContact) orgObj;
						String contactName = ContactManager.getContactFullName(orgContact);
						if (StringUtils.isNotBlank(contactName)) {
							if (contactName.toUpperCase(Locale.US).matches(involved)) {
								stateDataList.add((T) orgContact);
							}
						}
					} else if (orgObj instanceof LiteMyContact) {
						LiteMyContact orgMyContact = (LiteMyContact) orgObj;
						if (StringUtils.isNotBlank(orgMyContact.getName())) {
							if (orgMyContact.getName().toUpperCase(Locale.US).matches(involved)) {
								stateDataList.add((T) orgMyContact);
							}
						}
	
					} else if (orgObj instanceof LiteConferenceRoom) {
						LiteConferenceRoom liteConfRoom = (LiteConferenceRoom) orgObj;
						if (StringUtils.isNotBlank(liteConfRoom.getName())) {
							if (liteConfRoom.getName().toUpperCase(Locale.US).matches(involved)) {
								stateDataList.add((T) liteConfRoom);
							}
						}
					}
				}
			}
		}
		
		return stateDataList;
	}

	/**
	 * Deletes the direct children of dirFile and then dirFile itself, ignoring every delete
	 * result. File.delete cannot remove a subfolder that is not empty, and in that case dirFile
	 * stays as well. Nothing happens when dirFile does not exist.
	 */
	public static void clearFolder(File dirFile) {
		if (dirFile.exists()) {
			File[] files = dirFile.listFiles();
			if(files!=null){
				for(File f : files) {
					f.delete();
				}
			}
			dirFile.delete();
		}
	}

	/**
	 * Null-tolerant close for finally blocks. An IOException is logged and not thrown.
	 */
	public static void closeStream(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				Log.e(TAG, "closeStream", e);
			}
		}
	}

	/**
	 * Same as the InputStream overload, for output streams.
	 */
	public static void closeStream(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				Log.e(TAG, "closeStream", e);
			}
		}
	}

	/**
	 * For each conference bridge key, counts the people in its room. The count is every stored
	 * user status row for the room, plus each chat room member whose contact is found in
	 * jidToContactMap and whose id is not already among the employee ids in those rows. Chat
	 * members without a contact entry are not counted. For example, 3 status rows with employees
	 * 11 and 12, and chat contacts 11, 12 and 20, give 3 + 1 = 4.
	 */
	public static Map<String, Integer> getConferenceRoomCount(Context context, Map<String, LiteConferenceRoom> accessCodeToRoomMap,
		Map<String, List<String>> confBridgeIdToChatRoomIdsMap, Map<String, LiteContact> jidToContactMap) {
		Map<String, Integer> confBridgeIdToRoomCountMap = new HashMap<String, Integer>();
		Set<Long> roomsIdSet = new HashSet<Long>();
		for (String confBridgeId : accessCodeToRoomMap.keySet()) {
			LiteConferenceRoom liteConferenceRoom = accessCodeToRoomMap.get(confBridgeId);
			if (liteConferenceRoom != null) {
				roomsIdSet.add(liteConferenceRoom.getRoomId());
			}
		}
		// Users for all rooms are fetched in one call before the per-bridge loop, which then only
		// reads from the returned map.
		Map<Long, List<LiteConferenceUserStatus>> hashMap  = UCDBConf.getConfRoomUsersByRoomIdSet(context, roomsIdSet);

		for (String confBridgeId : accessCodeToRoomMap.keySet()) {
			LiteConferenceRoom liteConferenceRoom = accessCodeToRoomMap.get(confBridgeId);
			// A new employee set for each bridge, so an employee in one room does not hide a chat
			// member of another room.
			Set<Long> employeeIdSet = new HashSet<>();
			List<LiteConferenceUserStatus> users = null;
			if (liteConferenceRoom != null) {
				users = hashMap.get(liteConferenceRoom.getRoomId());
			}
			int membersCounts = 0;
			if (users != null) {
				membersCounts = users.size();
			}

			if (users != null) {
				for (int i = 0; i < users.size(); ++i) {
					LiteConferenceUserStatus liteConferenceUserStatus = users.get(i);
					// Only rows whose caller type is 'EMPLOYEE' and whose caller id is non-empty
					// enter the set. The id must be a decimal number or Long.parseLong throws, and
					// getCallerType must not return null here.
					if (liteConferenceUserStatus.getCallerDbId() != null && !liteConferenceUserStatus.getCallerDbId().isEmpty() &&
							liteConferenceUserStatus.getCallerType().equals("EMPLOYEE") &&
							liteConferenceUserStatus.getCallerDbId() != null) {
						employeeIdSet.add(Long.parseLong(liteConferenceUserStatus.getCallerDbId()));
					}
				}
			}


			// A bridge key with a null room still gets an entry, counted from its chat members
			// alone. A bridge with no chat member list keeps just the status row count.
			List<String> chatRoomJids = confBridgeIdToChatRoomIdsMap.get(confBridgeId);
			if (chatRoomJids != null) {
				for (int i = 0; i < chatRoomJids.size(); ++i) {
					String jid = chatRoomJids.get(i);
					LiteContact liteContact = jidToContactMap.get(jid);
					if (liteContact != null && !employeeIdSet.contains(liteContact.getId())) {
						membersCounts++;
					}
				}
			}
			confBridgeIdToRoomCountMap.put(confBridgeId, membersCounts);
		}
		return confBridgeIdToRoomCountMap;
	}

	/**
	 * Single-room version of the count. User statuses come from MeetmeManager for meetId, and chat
	 * members and their contacts come from the database for roomId. The same rule applies:
	 * employees already present in the statuses are not counted twice. A member without a contact
	 * entry is logged and skipped.
	 */
	public static int getConferenceRoomCount(Context context, Long meetId, String roomId) {
		Set<Long> employeeIdSet = new HashSet<>();
		List<LiteConferenceUserStatus> users = MeetmeManager.getMeetmeUserList(context, meetId);

		int membersCounts = 0;
		if (users != null) {
			membersCounts = users.size();
		}
		if(users!=null) {
			for (int i = 0; i < users.size(); ++i) {
				LiteConferenceUserStatus liteConferenceUserStatus = users.get(i);
				if (liteConferenceUserStatus.getCallerDbId() != null && !liteConferenceUserStatus.getCallerDbId().isEmpty() &&
						liteConferenceUserStatus.getCallerType().equals("EMPLOYEE") &&
						liteConferenceUserStatus.getCallerDbId() != null) {
					employeeIdSet.add(Long.parseLong(liteConferenceUserStatus.getCallerDbId()));
				}
			}
		}

		ArrayList<String> chatRoomParticipantList = UCDBChatRoom.findChatRoomParticipants(context, roomId);

		Map<String, LiteContact> jidToContactMap = UCDBContact.findAllRelatedContactsByJid(context, roomId);
		for (int i = 0; i < chatRoomParticipantList.size(); ++i) {
			String jid = chatRoomParticipantList.get(i);
			LiteContact liteContact = jidToContactMap.get(jid);
			if (liteContact != null) {
				if (!employeeIdSet.contains(liteContact.getId())) {
					membersCounts++;
				}
			} else {
				Log.e(TAG, "chatRoomId:" + roomId + ", jid:" + jid + ", contact is null");
			}
		}

		return membersCounts;
	}

	/**
	 * Treats a device whose telephony phone type is PHONE_TYPE_NONE, meaning it has no voice
	 * radio, as a tablet.
	 */
	public static boolean isTablet(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Makes a Base64 JPEG thumbnail from the first page of a TIFF. A bounds-only decode reads the
	 * page count and size, and the method returns null when the count is 0. The sample size is the
	 * larger ceiling ratio of page size to the chat thumbnail size. When the full decode fails, a
	 * 100x100 BG_COLOR square is encoded and returned instead of null.
	 */
	public static String genThumbnailPhotoForTiff(Context context, File file) {
		int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_width);
		int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_height);
		TiffBitmapFactory.Options opts = new TiffBitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap bmp = TiffBitmapFactory.decodeFile(file, opts);
		if(opts.outDirectoryCount==0){			
			return null;
		}
		// Move to the first directory and read into bmp
		opts.inDirectoryNumber = 0;
		bmp = TiffBitmapFactory.decodeFile(file, opts);
				
		int newHeight = opts.outHeight;
		int newWidth = opts.outWidth;				
		// For example, a 1700x2200 page with a 200x300 target gives scaleX = ceil(8.5) = 9 and
		// scaleY = ceil(7.33) = 8, so inSampleSize is 9. A page no larger than the target keeps
		// the default sample size.
		int scaleY = (int) Math.ceil(newHeight / (float) targetHeight);
		int scaleX = (int) Math.ceil(newWidth / (float) targetWidth);
		if (scaleY > 1 || scaleX > 1) {

			// downsizing.
			opts.inSampleSize = Math.max(scaleY, scaleX);
		}

		opts.inJustDecodeBounds = false;
		// Memory limit handed to the TIFF decoder for the full decode.
		opts.inAvailableMemory = 20000000;
		bmp = TiffBitmapFactory.decodeFile(file, opts);
		int round = 3;
		// After a failed decode, the sample size is lowered by one and the decode retried, as long
		// as it is above 3. Starting from 9, the attempts run at 8, 7, 6, 5, 4 and 3. A start of 3
		// or less gets no retry.
		while (bmp == null && opts.inSampleSize > round) {
			opts.inSampleSize--;
			bmp = TiffBitmapFactory.decodeFile(file, opts);
		}
		
		if (bmp != null) {

			// Scale down so the longer side is at most MAX_SIZE_PREVIEW.
			int w = bmp.getWidth();
			int h = bmp.getHeight();
	    	float largestOne = (float) Math.max(w, h);
			if (largestOne > MAX_SIZE_PREVIEW) {
				float zoom = MAX_SIZE_PREVIEW / largestOne;
				bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * zoom), Math.round(h * zoom), true);
			}
			return redrawAndEncode(bmp);
		} else {
			// Placeholder returned when every decode failed: a plain BG_COLOR square, encoded
			// exactly like a real thumbnail.
			bmp = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
	    	canvas.drawColor(BG_COLOR);
	    	byte[] imgData = FileUtil.convertBitmapToByteArray(bmp, Bitmap.CompressFormat.JPEG, 80);
	    	return Base64.encodeToString(imgData, Base64.DEFAULT);
		}
	}
	
	/**
	 * Draws the bitmap at the top left of a same-sized bitmap pre-filled with BG_COLOR, so
	 * transparent pixels turn grey. It then JPEG-encodes at quality 80 and returns Base64 text,
	 * which Base64.DEFAULT wraps with line breaks. A bitmap whose config is null is compressed
	 * directly, without the fill.
	 */
	private static String redrawAndEncode(Bitmap recoveryBMP) {
		byte[] imgData;
		if (recoveryBMP.getConfig()!=null) {
			Bitmap modified = Bitmap.createBitmap(recoveryBMP.getWidth(),recoveryBMP.getHeight(), recoveryBMP.getConfig());
							
			Canvas canvas = new Canvas(modified);
			canvas.drawColor(BG_COLOR);
		    canvas.drawBitmap(recoveryBMP, 0, 0, null);
		    imgData = FileUtil.convertBitmapToByteArray(modified, Bitmap.CompressFormat.JPEG, 80);
		} else {
			imgData = FileUtil.convertBitmapToByteArray(recoveryBMP, Bitmap.CompressFormat.JPEG, 80);
		}		    
		return Base64.encodeToString(imgData, Base64.DEFAULT);
	}
	
	/**
	 * Same flattening and quality-80 JPEG step as redrawAndEncode, but the JPEG bytes are decoded
	 * back into a Bitmap. The result is therefore opaque and carries JPEG compression loss.
	 */
	private static Bitmap redrawAndNoEncode(Bitmap recoveryBMP) {
		byte[] imgData;
		if(recoveryBMP.getConfig() != null) {
			Bitmap modified = Bitmap.createBitmap(recoveryBMP.getWidth(),recoveryBMP.getHeight(), recoveryBMP.getConfig());

			Canvas canvas = new Canvas(modified);
			canvas.drawColor(BG_COLOR);
			canvas.drawBitmap(recoveryBMP, 0, 0, null);
			imgData = FileUtil.convertBitmapToByteArray(modified, Bitmap.CompressFormat.JPEG, 80);
		} else {
			imgData = FileUtil.convertBitmapToByteArray(recoveryBMP, Bitmap.CompressFormat.JPEG, 80);
		}
		return BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
	}
	
	/**
	 * Bitmap preview of the first TIFF page, targeting the fax thumbnail size. Unlike
	 * genThumbnailPhotoForTiff, it has no page-count check, no retry and no placeholder, so a
	 * failed decode returns null.
	 */
	public static Bitmap genPreviewForTiff(Context context, File file) {
		int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.fax_photo_thumbnail_width);
		int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.fax_photo_thumbnail_height);
		TiffBitmapFactory.Options opts = new TiffBitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap bmp = TiffBitmapFactory.decodeFile(file, opts);
		
		// Move to the first directory and read into bmp
		opts.inDirectoryNumber = 0;
		bmp = TiffBitmapFactory.decodeFile(file, opts);

		int newHeight = opts.outHeight;
		int newWidth = opts.outWidth;				
		int scaleY = (int) Math.ceil(newHeight / (float) targetHeight);
		int scaleX = (int) Math.ceil(newWidth / (float) targetWidth);
		if (scaleY > 1 || scaleX > 1) {

			// downsizing.
			opts.inSampleSize = Math.max(scaleY, scaleX);
		}

		opts.inJustDecodeBounds = false;
		opts.inAvailableMemory = 20000000;
		bmp = TiffBitmapFactory.decodeFile(file, opts);
		if (bmp == null) {			
			return null;
		}
		// Scale down so the longer side is at most MAX_SIZE_PREVIEW.
		int w = bmp.getWidth();
		int h = bmp.getHeight();
    	float largestOne = (float) Math.max(w, h);
		if (largestOne > MAX_SIZE_PREVIEW) {
			float zoom = MAX_SIZE_PREVIEW / largestOne;
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * zoom), Math.round(h * zoom), true);
		}
			
		return redrawAndNoEncode(bmp);
	}
	
	/**
	 * Same pipeline for files BitmapFactory can read: bounds-only decode, sample size against the
	 * chat thumbnail size, full decode, FileUtil.convertExif with the file path, shrink to
	 * MAX_SIZE_PREVIEW, then flatten and Base64-encode. Returns null when the file cannot be
	 * decoded.
	 */
	public static String genThumbnailPhoto(Context context, File file) {		
		int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_width);
		int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_height);		
		
	    // Determine how much to scale down the image
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	    int  newHeight = options.outHeight;
	    int  newWidth = options.outWidth;
	    // When the bounds pass cannot read the file, outWidth and outHeight are -1, so neither
	    // ratio is above 1. The full decode below then returns null.
	    int scaleY = (int) Math.ceil(newHeight / (float) targetHeight);
	    int scaleX = (int) Math.ceil(newWidth / (float) targetWidth);
	    if (scaleY > 1 || scaleX > 1) {
			// BitmapFactory rounds inSampleSize down to a power of two, so a computed 9 decodes at
			// 1/8 scale. The later MAX_SIZE_PREVIEW step brings the bitmap within the final bound.
			options.inSampleSize = Math.max(scaleY, scaleX);
	    }

	    options.inJustDecodeBounds = false;
	    
	    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		
		if (bmp == null) {
			return null;
		}
		bmp = FileUtil.convertExif(file.getAbsolutePath(), bmp);
		// Scale down so the longer side is at most MAX_SIZE_PREVIEW.
		int w = bmp.getWidth();
		int h = bmp.getHeight();
    	float largestOne = (float) Math.max(w, h);
		if (largestOne > MAX_SIZE_PREVIEW) {
			float zoom = MAX_SIZE_PREVIEW / largestOne;
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * zoom), Math.round(h * zoom), true);
		}
		return redrawAndEncode(bmp);
	}

	/**
	 * Bitmap counterpart of genThumbnailPhoto, targeting the fax thumbnail size and returning the
	 * flattened bitmap from redrawAndNoEncode. Returns null when the file cannot be decoded.
	 */
	public static Bitmap genPreviewPhoto(Context context, File file) {
		int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.fax_photo_thumbnail_width);
		int targetHeight = context.getResources().getDimensionPixelSize(R.dimen.fax_photo_thumbnail_height);		
		
	    // Determine how much to scale down the image
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	    int  newHeight = options.outHeight;
	    int  newWidth = options.outWidth;
	    int scaleY = (int) Math.ceil(newHeight / (float) targetHeight);
	    int scaleX = (int) Math.ceil(newWidth / (float) targetWidth);
	    if (scaleY > 1 || scaleX > 1) {
			options.inSampleSize = Math.max(scaleY, scaleX);
	    }

	    options.inJustDecodeBounds = false;
	    
	    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		
		if (bmp == null) {
			return null;
		}
		bmp = FileUtil.convertExif(file.getAbsolutePath(), bmp);
		// Scale down so the longer side is at most MAX_SIZE_PREVIEW.
		int w = bmp.getWidth();
		int h = bmp.getHeight();
    	float largestOne = (float) Math.max(w, h);
		if (largestOne > MAX_SIZE_PREVIEW) {
			float zoom = MAX_SIZE_PREVIEW / largestOne;
			bmp = Bitmap.createScaledBitmap(bmp, Math.round(w * zoom), Math.round(h * zoom), true);
		}
		
		return redrawAndNoEncode(bmp);
	}

	/**
	 * True when any current output device is wired headphones or a wired headset. USB, Bluetooth
	 * and built-in outputs are not counted. AudioManager.getDevices needs API level 23 or later.
	 */
	public static boolean isWiredHeadsetOn(AudioManager audioManager) {
		for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
				return true;
			}
		}
		return false;
	}
}
