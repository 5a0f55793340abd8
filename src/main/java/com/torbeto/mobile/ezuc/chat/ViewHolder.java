/*
 * Caches the views of one chat list row so they are looked up once and reused when the row is
 * rebound. Most fields come in "my" and "other" pairs for each kind of message, alongside a
 * system-message box. The holder has no behavior; its package-private fields are written and read
 * by code in the same package.
 */
package com.torbeto.mobile.ezuc.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbeto.mobile.view.MixtureTextView;

public class ViewHolder {
    /**
     * Top-level containers for a sent, received or system message; the rest of the fields sit
     * inside them.
     */
    View boxMyMessage;
    View boxOtherMessage;
    View boxSystemMessage;

    ImageView myThumbnail;
    ImageView otherThumbnail;
    // image message
    ImageView otherImage;
    ImageView myImage;
    // others
    ImageView otherImageExtra;
    ImageView myImageExtra;
    /**
     * Text shown with the extra image views, using the same span-aware text widget that
     * TextOnTouchListener handles.
     */
    MixtureTextView otherImageViewExtra;
    MixtureTextView myImageViewExtra;

    // no bubble image message
    ImageView otherNoBubbleImage;
    ImageView myNoBubbleImage;

    /**
     * Only a received-side form exists; sent messages have no counterpart.
     */
    View otherPlayMark;

    /**
     * Sending progress and failure marks exist only for the sent side.
     */
    ProgressBar myMessageSending;
    ProgressBar myDownloadProgress;
    ProgressBar otherDownloadProgress;
    TextView otherMessageTime;
    TextView myMessageTime;
    /**
     * Read count exists only for sent messages.
     */
    TextView myMessageReadCount;
    /**
     * Sender name is shown only on received messages.
     */
    TextView otherSenderName;
    ViewGroup otherBubble;
    ViewGroup myBubble;
    ImageView myMessageFailed;
    ProgressBar progressBarMyImageProgress;

    // System message
    TextView txtSystemContent;

    //Position
    ImageView myLocation;
    ImageView otherLocation;
    TextView myLocationTitle;
    TextView otherLocationTitle;
    TextView myContent;
    TextView otherContent;
    /**
     * Reference (quoted message) block: a container, a line, two text lines, an image and a
     * thumbnail on each side.
     */
    ViewGroup myReferenceGroup;
    ViewGroup otherReferenceGroup;
    TextView myReferenceGroupLine;
    TextView otherReferenceGroupLine;
    TextView myReferenceText1;
    TextView myReferenceText2;
    TextView otherReferenceText1;
    TextView otherReferenceText2;
    ImageView myReferenceImage;
    ImageView otherReferenceImage;
    ImageView myReferenceThumbnail;
    ImageView otherReferenceThumbnail;

    // File message
    LinearLayout myFileArea;
    LinearLayout otherFileArea;
    ImageView myFileIcon;
    ImageView otherFileIcon;
    TextView myFileName;
    TextView otherFileName;
    TextView myFileDesc;
    TextView otherFileDesc;
    TextView myFileAreaExtraInfo;
    TextView otherFileAreaExtraInfo;

    // Fax
    ImageView myFaxImage;
    ImageView otherFaxImage;
    RelativeLayout myFaxInfo;
    RelativeLayout otherFaxInfo;
    TextView myFaxDesc;
    TextView otherFaxDesc;

    // Punchcard
    ImageView myPunchCard;
    ImageView otherPunchcard;
    TextView myPunchcardTitle;
    TextView otherPunchcardTitle;
    TextView myPunchcardTime;
    TextView otherPunchcardTime;

    // Audio Duration
    TextView myDuration;
    TextView otherDuration;

    /**
     * Single cancel control with no sent or received pair.
     */
    View cancelbtn;
}
