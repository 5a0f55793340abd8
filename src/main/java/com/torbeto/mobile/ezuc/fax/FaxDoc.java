/*
 * Fax document type that adds nothing to LiteFaxDoc.
 */
package com.torbeto.mobile.ezuc.fax;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;

public class FaxDoc extends LiteFaxDoc {
}
