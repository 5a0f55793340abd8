/*
 * Binds one customer's chat history messages into rows for an AdapterView. getView sends
 * prompt-time and unknown messages to a freshly inflated system row. Every other message reuses a
 * recycled row whose ViewHolder caches all subviews, and is dispatched by message type and by
 * whether the sender JID is a customer JID to a setMy or setOther binder. Each binder first hides
 * every subview and drops its listeners through cleanViewHolder, then shows only what that message
 * needs, along with the sender photo and the time. The customer looked up in the constructor
 * supplies the photo for every customer-side row until destroy clears it.
 */
package com.torbeto.mobile.ezuc.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.mobile.ezuc.R;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.chat.emoticon.EmoticonUtils;
import com.torbeto.mobile.ezuc.db.ChatRoomDBConst;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BitmapUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.ViewUtils;
import com.torbeto.mobile.view.DateTimeUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter over a list of Message objects, drawn as two sides of a conversation: messages from a
 * customer JID on the "other" side and all others on the "my" side.
 */
class CustomerHistoryLogAdapter extends BaseAdapter {

    /**
     * getView handles this value like the prompt-time type and renders it as a centred system row
     * instead of a chat bubble.
     */
    public static final int TYPE_UNKNOWN = 99;
    public static final int TYPE_SYSTEM_MESSAGE = 30;

    public static final int TYPE_TEXT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_LOCATION = 5;
    public static final int TYPE_FILE = 6;
    public static final int TYPE_AUDIO_AMR = 12;

    private final ChatRoomActivity activity;
    /**
     * Holds the caller's list reference directly, so changes the caller makes to that list show up
     * on the next getView or getCount.
     */
    private ArrayList<Message> customerHistoryList;
    private final Context context;

    /**
     * Looked up once per adapter and shared by every customer-side row for its avatar; destroy
     * sets it to null.
     */
    private LiteCustomer customer;

    /**
     * The constructor converts userJidKey to a JID and loads the customer for it from
     * CustomerManager, so each adapter instance is bound to a single customer.
     */
    public CustomerHistoryLogAdapter(ChatRoomActivity activity, Context context, ArrayList<Message> customerHistoryList, String userJidKey) {
        this.activity = activity;
        this.context = context;
        this.customerHistoryList = customerHistoryList;

        String jid = JidUtil.convertKey(userJidKey);
        customer = CustomerManager.getCustomerInfo(context, jid);
    }

    /**
     * Only swaps the list reference; callers still need notifyDataSetChanged for the widget to
     * redraw with the new data.
     */
    public void setData(ArrayList<Message> customerHistoryList) {
        this.customerHistoryList = customerHistoryList;
    }

    /**
     * getItem and getItemId return fixed placeholders; getView reads messages from
     * customerHistoryList by position instead.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the widget asks for no rows until setData supplies a
        // list.
        return customerHistoryList != null ? customerHistoryList.size() : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // System rows are built and returned before any ViewHolder work, so the holder layout is
        // only touched for real chat messages.
        Message message = customerHistoryList.get(position);
        if (message.getMsgType() == ChatRoomDBConst.MSG_TYPE_PROMPT_TIME || message.getMsgType() == TYPE_UNKNOWN) {
            return setSystemMessageView(message, parent);
        }


        ViewHolder holder;

        // The tag check matters as well as the null check: system rows returned by
        // setSystemMessageView never get a tag, so when one is recycled into this position a new
        // chat row is inflated rather than casting a null tag to ViewHolder.
        if (convertView == null || convertView.getTag() == null) {
            holder = new ViewHolder();
            convertView = View.inflate(parent.getContext(), R.layout.adapter_item_chatroom_customer_history_log, null);
            convertView.setTag(holder);
            // populateViewHolder runs once per inflated row; after that, later calls reach the
            // cached subviews through the tag.
            populateViewHolder(convertView, holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // Each branch picks a side with JidUtil.isCustomerJid on the sender, except the document
        // case, which always uses the "my" file layout.
        switch (message.getMsgType()) {
            case TYPE_TEXT: {
                if (JidUtil.isCustomerJid(message.getFromJid())) {
                    setOtherMessageView(message, false, holder, parent);
                } else {
                    setMyMessageView(message, false, holder, parent);
                }
                break;
            }

            // The empty TYPE_IMAGE block has no break, so it falls through to TYPE_FILE, and both
            // take the service path of the text binders, which draws an audio-style bubble with a
            // duration.
            case TYPE_IMAGE: {
            }
            case TYPE_FILE: {
                if (JidUtil.isCustomerJid(message.getFromJid())) {
                    setOtherMessageView(message, true, holder, parent);
                } else {
                    setMyMessageView(message, true, holder, parent);
                }
                break;
            }

            // Java requires distinct case labels, so these ChatRoomDBConst values cannot equal
            // TYPE_TEXT, TYPE_IMAGE or TYPE_FILE; they select the dedicated video, image, location
            // and file binders.
            case ChatRoomDBConst.MSG_TYPE_VIDEO:
                if (JidUtil.isCustomerJid(message.getFromJid())) {
                    setOtherVideoView(message, holder, parent);
                } else {
                    setMyVideoView(message, holder, parent);
                }
                break;
            case ChatRoomDBConst.MSG_TYPE_IMAGE:
                if (JidUtil.isCustomerJid(message.getFromJid())) {
                    setOtherImageView(message, holder, parent);
                } else {
                    setMyImageView(message, holder, parent);
                }
                break;
            case ChatRoomDBConst.MSG_TYPE_LOCATION:
                if (JidUtil.isCustomerJid(message.getFromJid())) {
                    setOtherLocationView(message, holder, parent);
                } else {
                    setMyLocationView(message, holder, parent);
                }
                break;
            case ChatRoomDBConst.MSG_TYPE_DOCUMENT:
                setMyFileView(message, holder, parent);
                break;
        }
        // For a type that matches no case, the row is returned without rebinding.
        return convertView;
    }

    /**
     * After this call customer-side rows pass a null customer to ViewUtils.setCustomerIcon.
     */
    public void destroy() {
        customer = null;
    }

    /**
     * Resolves every subview once into the holder. Some IDs may be absent from the layout, which
     * is why cleanView and cleanViewHolder check for null.
     */
    private void populateViewHolder(View convertView, ViewHolder holder) {
        holder.boxMyMessage = convertView.findViewById(R.id.boxMyMessage);
        holder.myMessageFailed = convertView.findViewById(R.id.myMessageFailed);
        holder.myThumbnail = convertView.findViewById(R.id.myThumbnail);
        holder.myBubble = convertView.findViewById(R.id.myBubble);
        holder.myContent = convertView.findViewById(R.id.myContent);
        holder.myMessageTime = convertView.findViewById(R.id.myMessageTime);
        holder.myLocation = convertView.findViewById(R.id.myLocation);
        holder.myLocationTitle = convertView.findViewById(R.id.myLocationTitle);
        holder.myImage = convertView.findViewById(R.id.myImage);
        holder.myNoBubbleImage = convertView.findViewById(R.id.myNoBubbleImage);
        holder.myDuration = convertView.findViewById(R.id.myDuration);

        holder.myFileArea = convertView.findViewById(R.id.myFileArea);
        holder.myFileIcon = convertView.findViewById(R.id.myFileIcon);
        holder.myFileName = convertView.findViewById(R.id.myFileName);
        holder.myFileDesc = convertView.findViewById(R.id.myFileDesc);

        holder.otherFileArea = convertView.findViewById(R.id.otherFileArea);
        holder.otherFileIcon = convertView.findViewById(R.id.otherFileIcon);
        holder.otherFileName = convertView.findViewById(R.id.otherFileName);
        holder.otherFileDesc = convertView.findViewById(R.id.otherFileDesc);

        holder.boxOtherMessage = convertView.findViewById(R.id.boxOtherMessage);
        holder.otherThumbnail = convertView.findViewById(R.id.otherThumbnail);
        holder.otherSenderName = convertView.findViewById(R.id.otherSenderName);
        holder.otherBubble = convertView.findViewById(R.id.otherBubble);
        holder.otherContent = convertView.findViewById(R.id.otherContent);
        holder.otherMessageTime = convertView.findViewById(R.id.otherMessageTime);
        holder.otherImage = convertView.findViewById(R.id.otherImage);
        holder.otherNoBubbleImage = convertView.findViewById(R.id.otherNoBubbleImage);
        holder.otherDuration = convertView.findViewById(R.id.otherDuration);

        holder.otherLocation = convertView.findViewById(R.id.otherLocation);
        holder.otherLocationTitle = convertView.findViewById(R.id.otherLocationTitle);
    }

    /**
     * Null-tolerant hide, used so one reset routine can cover every holder field whether or not
     * the layout provides it.
     */
    private void cleanView(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a recycled row to a blank state: every subview is GONE and the bubbles and no-bubble
     * images lose their touch, click and long-click listeners. Each binder calls this first and
     * then turns on only its own views, so nothing from the message previously drawn in this row
     * stays visible or clickable.
     */
    private void cleanViewHolder(ViewHolder holder) {
        cleanView(holder.boxMyMessage);
        cleanView(holder.myMessageFailed);
        cleanView(holder.myThumbnail);
        cleanView(holder.myBubble);
        cleanView(holder.myContent);
        cleanView(holder.myMessageTime);
        cleanView(holder.myLocation);
        cleanView(holder.myLocationTitle);
        cleanView(holder.myImage);

        // The no-bubble image gets clicks for image and video messages, so its listeners are
        // cleared along with its visibility.
        if (holder.myNoBubbleImage != null) {
            cleanView(holder.myNoBubbleImage);
            holder.myNoBubbleImage.setOnTouchListener(null);
            holder.myNoBubbleImage.setOnClickListener(null);
            holder.myNoBubbleImage.setOnLongClickListener(null);
        }
        cleanView(holder.myNoBubbleImage);

        cleanView(holder.myDuration);
        cleanView(holder.myFileArea);
        cleanView(holder.myFileIcon);
        cleanView(holder.myFileName);
        cleanView(holder.myFileDesc);

        cleanView(holder.otherFileArea);
        cleanView(holder.otherFileIcon);
        cleanView(holder.otherFileName);
        cleanView(holder.otherFileDesc);

        cleanView(holder.boxOtherMessage);
        cleanView(holder.otherThumbnail);
        cleanView(holder.otherSenderName);
        cleanView(holder.otherBubble);
        cleanView(holder.otherContent);
        cleanView(holder.otherMessageTime);
        cleanView(holder.otherLocation);
        cleanView(holder.otherLocationTitle);
        cleanView(holder.otherImage);

        if (holder.otherNoBubbleImage != null) {
            cleanView(holder.otherNoBubbleImage);
            holder.otherNoBubbleImage.setOnTouchListener(null);
            holder.otherNoBubbleImage.setOnClickListener(null);
            holder.otherNoBubbleImage.setOnLongClickListener(null);
        }

        if (holder.myBubble != null) {
            holder.myBubble.setOnTouchListener(null);
            holder.myBubble.setOnClickListener(null);
            holder.myBubble.setOnLongClickListener(null);
        }

        if (holder.otherBubble != null) {
            holder.otherBubble.setOnTouchListener(null);
            holder.otherBubble.setOnClickListener(null);
            holder.otherBubble.setOnLongClickListener(null);
        }
    }

    /**
     * Binds an outgoing text row, or an audio-style row when service is true. The service branch
     * attaches a click listener bound to the message and content view, and draws the play icon
     * plus the duration instead of text.
     */
    private void setMyMessageView(Message message, boolean service, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxMyMessage.setVisibility(View.VISIBLE);
        holder.myBubble.setVisibility(View.VISIBLE);
        holder.myBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);

        if (service) {
            holder.myBubble.setSelected(true);
            holder.myBubble.setOnClickListener(new MyOnClickListener(activity, message, holder.myContent, null));
            showAudioContent(holder.myContent, holder.myImage, holder.myDuration, R.drawable.voice_record_play, message.getDuration());
        } else {
            // isSingleEmotionContent returns a non-blank emoticon file name when the message is a
            // lone emoticon; that case shows the image alone on a transparent bubble instead of
            // text.
            String singleEmotionContent = EmoticonUtils.isSingleEmotionContent(activity, message.getContent());
            if (StringUtils.isNotBlank(singleEmotionContent)) {
                showEmotionImage(holder.myContent, holder.myImage, singleEmotionContent, context);
                holder.myBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            } else {
                holder.myBubble.setSelected(true);
                // Ordinary text gets a touch listener tied to the bubble; the emoticon branch sets
                // none, and cleanViewHolder does not clear listeners on the content view.
                holder.myContent.setOnTouchListener(new TextOnTouchListener(holder.myBubble, false));
                showMessageContent(holder.myContent, holder.myImage, message.getContent(), parent.getContext());
            }
        }

        // The avatar and time are set after the content for every "my" row, whatever type branch
        // ran.
        populateMyContactPhoto(message.getFromJid(), holder.myThumbnail, parent, R.drawable.background_img_chat_item_user);
        showMyTime(holder, message);
    }

    /**
     * Location rows show the message content as plain text, without emoticon or message
     * conversion, plus the location view. A click on the bubble goes to MyOnClickListener with no
     * content view attached.
     */
    private void setMyLocationView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxMyMessage.setVisibility(View.VISIBLE);
        holder.myBubble.setVisibility(View.VISIBLE);
        holder.myBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);
        holder.myContent.setVisibility(View.VISIBLE);
        holder.myImage.setVisibility(View.GONE);
        holder.myLocation.setVisibility(View.VISIBLE);


        // The content view's layout params are cast to RelativeLayout.LayoutParams, so the layout
        // must keep that view inside a RelativeLayout. The margins are changed in place on the
        // existing params object.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.myContent.getLayoutParams();
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        lp.setMargins(margin, margin, margin, margin);

        holder.myContent.setBackground(null);
        holder.myContent.setText(message.getContent());
        holder.myContent.setGravity(GravityCompat.START);

        holder.myBubble.setSelected(true);
        holder.myBubble.setOnClickListener(new MyOnClickListener(activity, message, null, null));

        populateMyContactPhoto(message.getFromJid(), holder.myThumbnail, parent, R.drawable.background_img_chat_item_user);
        showMyTime(holder, message);
    }

    /**
     * Shows the text view and hides the image view, resets margins and background, then builds the
     * text in two passes: emoticon spans sized to the view's line height, then AppUtils.convertMsg
     * over that spanned string and the raw content.
     */
    private void showMessageContent(TextView textView, ImageView imageView, String content, Context context) {
        textView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        int margin = context.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        lp.setMargins(margin, margin, margin, margin);
        textView.setBackground(null);
        SpannableString msg = EmoticonUtils.getEmotionsString(context, textView.getLineHeight(), content, false, true);
        textView.setText(AppUtils.convertMsg(msg, content, false, null, false));

        textView.setGravity(GravityCompat.START);
    }

    /**
     * The emoticon file name decides between the v1 and v2 drawable sets, and that version number
     * is passed to getFileName when resolving the drawable resource.
     */
    private void showEmotionImage(TextView textView, ImageView imageView, String emoticonsFile, Context context) {
        textView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        Drawable drawable = null;

        if (EmoticonUtils.isEmoticonV1File(emoticonsFile)) {
            drawable = ContextCompat.getDrawable(context, AppUtils.getDrawableRes(context, EmoticonUtils.getFileName(emoticonsFile, 1, true)));
        } else if (EmoticonUtils.isEmoticonV2File(emoticonsFile)) {
            drawable = ContextCompat.getDrawable(context, AppUtils.getDrawableRes(context, EmoticonUtils.getFileName(emoticonsFile, 2, true)));
        }

        // If the name matches neither version, or no drawable is found, the image view is left as
        // it was, though cleanViewHolder has already hidden it in a reused row.
        if (drawable != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Mirror of setMyMessageView for customer messages: uses the other colour and a left-facing
     * play icon, and takes the avatar from the stored customer rather than from the sender JID.
     */
    private void setOtherMessageView(Message message, boolean service, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxOtherMessage.setVisibility(View.VISIBLE);
        holder.otherBubble.setVisibility(View.VISIBLE);
        holder.otherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);

        if (service) {
            holder.otherBubble.setSelected(true);
            holder.otherBubble.setOnClickListener(new MyOnClickListener(activity, message, holder.otherContent, null));
            showAudioContent(holder.otherContent, holder.otherImage, holder.otherDuration, R.drawable.voice_record_play_left, message.getDuration());
        } else {
            String singleEmotionContent = EmoticonUtils.isSingleEmotionContent(activity, message.getContent());
            if (StringUtils.isNotBlank(singleEmotionContent)) {
                showEmotionImage(holder.otherContent, holder.otherImage, singleEmotionContent, parent.getContext());
                holder.otherBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
            } else {
                // Here the text is bound before the bubble is selected and the touch listener is
                // attached; the "my" side does these in the opposite order, and both end in the
                // same state.
                showMessageContent(holder.otherContent, holder.otherImage, message.getContent(), parent.getContext());

                holder.otherBubble.setSelected(true);
                holder.otherContent.setOnTouchListener(new TextOnTouchListener(holder.otherBubble, true));
            }
        }

        // Customer rows ignore the message's sender for the photo and always use the adapter's
        // single customer.
        populateCustomerPhoto(customer, holder.otherThumbnail, parent, R.drawable.background_img_chat_item_others);
        showOtherTime(holder, message);
    }

    /**
     * Customer-side counterpart of setMyLocationView; clicks go to OtherOnClickListener instead of
     * MyOnClickListener.
     */
    private void setOtherLocationView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxOtherMessage.setVisibility(View.VISIBLE);
        holder.otherBubble.setVisibility(View.VISIBLE);
        holder.otherBubble.setBackgroundResource(ViewUtils.MSG_OTHER_COLOR);
        holder.otherContent.setVisibility(View.VISIBLE);
        holder.otherImage.setVisibility(View.GONE);
        holder.otherLocation.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.otherContent.getLayoutParams();
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        lp.setMargins(margin, margin, margin, margin);

        holder.otherContent.setBackground(null);
        holder.otherContent.setText(message.getContent());
        holder.otherContent.setGravity(GravityCompat.START);


        holder.otherBubble.setSelected(true);
        holder.otherBubble.setOnClickListener(new OtherOnClickListener(activity, message, null, null));

        populateCustomerPhoto(customer, holder.otherThumbnail, parent, R.drawable.background_img_chat_item_others);
        showOtherTime(holder, message);
    }

    /**
     * Builds the full account JID from the bare sender value, loads the matching contact from the
     * local contact database, sets the placeholder background and then lets ViewUtils apply the
     * contact icon.
     */
    private void populateMyContactPhoto(String jidfrom, ImageView imageView, ViewGroup parent, int resId) {
        // A fixed host suffix is appended, so fromJid is expected to hold only the user part. A
        // value that already contains a host would get a second one.
        String userAccount = jidfrom + "@uc-host.example";
        LiteContact contact = UCDBContact.getContactByJid(context, userAccount);
        imageView.setBackground(ContextCompat.getDrawable(parent.getContext(), resId));
        imageView.setVisibility(View.VISIBLE);
        imageView.setSelected(true);
        ViewUtils.setContactIcon(context, contact, imageView);
    }

    /**
     * The customer may be null after destroy; the placeholder background is set either way before
     * the icon call.
     */
    private void populateCustomerPhoto(LiteCustomer customer, ImageView imageView, ViewGroup parent, int resId) {
        imageView.setBackground(ContextCompat.getDrawable(parent.getContext(), resId));
        imageView.setVisibility(View.VISIBLE);
        imageView.setSelected(true);
        ViewUtils.setCustomerIcon(context, customer, imageView);
    }

    /**
     * Inflates a new system layout on each call with no ViewHolder or tag, so these rows are never
     * reused as chat rows; getView's tag check relies on that.
     */
    private View setSystemMessageView(Message message, ViewGroup parent) {
        View convertView = View.inflate(parent.getContext(), R.layout.adapter_item_chatroom_system, null);
        View view = convertView.findViewById(R.id.boxSystemMessage);
        TextView txtSystemContent = convertView.findViewById(R.id.txtSystemContent);
        view.setVisibility(View.VISIBLE);
        txtSystemContent.setVisibility(View.VISIBLE);
        txtSystemContent.setText(message.getContent());
        txtSystemContent.setSelected(true);
        return convertView;
    }

    /**
     * Outgoing image: the bubble is hidden and the picture goes into the no-bubble image view.
     * Message content holds the image bytes as Base64.
     */
    private void setMyImageView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxMyMessage.setVisibility(View.VISIBLE);
        holder.myBubble.setVisibility(View.GONE);
        holder.myBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));

        holder.myNoBubbleImage.setVisibility(View.VISIBLE);

        // Null content, or bytes that BitmapFactory cannot decode, clear the image to null so a
        // recycled row does not show an earlier picture.
        if (message.getContent() == null) {
            holder.myNoBubbleImage.setImageBitmap(null);
        } else {
            // Base64.decode throws IllegalArgumentException for malformed input. Decoding runs on
            // the calling thread during getView.
            byte[] decodedString = Base64.decode(message.getContent(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap != null) {
                holder.myNoBubbleImage.setImageBitmap(resizeView(bitmap));
            } else {
                holder.myNoBubbleImage.setImageBitmap(null);
            }
        }

        holder.myNoBubbleImage.setSelected(true);
        holder.myNoBubbleImage.setOnClickListener(new MyOnClickListener(activity, message, null, null));

        populateMyContactPhoto(message.getFromJid(), holder.myThumbnail, parent, R.drawable.background_img_chat_item_user);
        showMyTime(holder, message);
    }

    /**
     * Customer-side image row; same decode and fallback steps as setMyImageView, with
     * OtherOnClickListener and the customer avatar.
     */
    private void setOtherImageView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxOtherMessage.setVisibility(View.VISIBLE);
        holder.otherBubble.setVisibility(View.GONE);
        holder.otherBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));

        holder.otherNoBubbleImage.setVisibility(View.VISIBLE);


        if (message.getContent() == null) {
            holder.otherNoBubbleImage.setImageBitmap(null);
        } else {
            byte[] decodedString = Base64.decode(message.getContent(), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap != null) {
                holder.otherNoBubbleImage.setImageBitmap(resizeView(bitmap));
            } else {
                holder.otherNoBubbleImage.setImageBitmap(null);
            }
        }

        holder.otherNoBubbleImage.setSelected(true);
        holder.otherNoBubbleImage.setOnClickListener(new OtherOnClickListener(activity, message, null, null));

        populateCustomerPhoto(customer, holder.otherThumbnail, parent, R.drawable.background_img_chat_item_others);
        showOtherTime(holder, message);
    }

    /**
     * Scales the bitmap by one factor so its longer side equals getPhotoDispSize, keeping the
     * aspect ratio. Smaller images are enlarged to that size as well. A null input returns null.
     */
    public Bitmap resizeView(Bitmap bitmap) {
        if (null == bitmap) {
            return null;
        }
        float scaleFactor = 1.0F;
        float xPara = scaleFactor * getPhotoDispSize() / (float) bitmap.getWidth();
        float yPara = scaleFactor * getPhotoDispSize() / (float) bitmap.getHeight();
        int wc;
        int hc;
        // The smaller factor wins. With a display size of 180 and a 360x180 bitmap, xPara is 0.5
        // and yPara is 1.0, so the else branch gives 180x90; a 360x720 bitmap takes yPara 0.25 and
        // gives 90x180.
        if (xPara > yPara) {
            wc = (int) Math.ceil((double) ((float) bitmap.getWidth() * yPara));
            hc = (int) Math.ceil((double) ((float) bitmap.getHeight() * yPara));
        } else {
            wc = (int) Math.ceil((double) ((float) bitmap.getWidth() * xPara));
            hc = (int) Math.ceil((double) ((float) bitmap.getHeight() * xPara));
        }
        // Math.ceil rounds each side up, so fractional results never shrink below the exact scaled
        // size. The filter flag requests bilinear filtering.
        return Bitmap.createScaledBitmap(bitmap, wc, hc, true);
    }

    /**
     * The result is the smaller of 1.5 times the thumbnail width dimension and half the screen
     * width, using integer division. For example, 120 px gives 180 and a 1080 px screen gives 540,
     * so the result is 180; on a 320 px screen the limit is 160.
     */
    private int getPhotoDispSize() {
        DisplayMetrics dm;
        dm = activity.getResources().getDisplayMetrics();
        return Math.min(activity.getResources().getDimensionPixelSize(R.dimen.chat_photo_thumbnail_width) * 3 / 2, dm.widthPixels / 2);
    }

    /**
     * Audio rows use the text view as a play button: its text is cleared and its background
     * becomes the given icon. It gets horizontal voice margins and vertical message margins, and
     * DurationViewUtil fills in the duration view.
     */
    private void showAudioContent(TextView textView, ImageView imageView, TextView duration, int resID, long durationTime) {
        textView.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        int marginV = context.getResources().getDimensionPixelSize(R.dimen.chatroom_message_margin);
        int marginH = context.getResources().getDimensionPixelSize(R.dimen.chatroom_voice_margin);
        lp.setMargins(marginH, marginV, marginH, marginV);
        imageView.setVisibility(View.GONE);
        textView.setBackground(ContextCompat.getDrawable(textView.getContext(), resID));
        textView.setText("");
        DurationViewUtil.setDuration(duration, durationTime);
    }

    /**
     * Outgoing video: shows a preview frame decoded from Base64 content. If the content is null or
     * cannot be decoded, it uses the video_default drawable, so a row shows an image whenever that
     * resource loads.
     */
    private void setMyVideoView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxMyMessage.setVisibility(View.VISIBLE);
        holder.myBubble.setVisibility(View.GONE);
        holder.myBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        holder.myThumbnail.setVisibility(View.VISIBLE);
        holder.myNoBubbleImage.setVisibility(View.VISIBLE);

        Bitmap bitmap;
        if (message.getContent() == null) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.video_default);
            if (drawable != null) {
                // The cast assumes video_default resolves to a BitmapDrawable; another drawable
                // type would throw ClassCastException here.
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else {
                bitmap = null;
            }
        } else {
            byte[] decodedString = Base64.decode(message.getContent(), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap == null) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.video_default);
                if (drawable != null) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        }
        // The resized frame is passed through BitmapUtil.getVideoBitmap before display; if both
        // decoding and the fallback fail, the view is cleared.
        if (bitmap != null) {
            holder.myNoBubbleImage.setImageBitmap(BitmapUtil.getVideoBitmap(activity, resizeView(bitmap)));
        } else {
            holder.myNoBubbleImage.setImageDrawable(null);
        }

        holder.myNoBubbleImage.setSelected(true);
        holder.myNoBubbleImage.setOnClickListener(new MyOnClickListener(activity, message, null, null));

        populateMyContactPhoto(message.getFromJid(), holder.myThumbnail, parent, R.drawable.background_img_chat_item_user);
        showMyTime(holder, message);
    }

    /**
     * Customer-side video row with the same preview and fallback steps as setMyVideoView. The
     * bubble ends up GONE, and clicks go to OtherOnClickListener.
     */
    private void setOtherVideoView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxOtherMessage.setVisibility(View.VISIBLE);
        holder.otherBubble.setVisibility(View.VISIBLE);
        holder.otherBubble.setVisibility(View.GONE);
        holder.otherBubble.setBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent));
        holder.otherNoBubbleImage.setVisibility(View.VISIBLE);

        Bitmap bitmap;
        if (message.getContent() == null) {
            Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.video_default);
            if (drawable != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            }
            else {
                bitmap = null;
            }
        } else {
            byte[] decodedString = Base64.decode(message.getContent(), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (bitmap == null) {
                Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.video_default);
                if (drawable != null) {
                    bitmap = ((BitmapDrawable) drawable).getBitmap();
                }
            }
        }

        if (bitmap != null) {
            holder.otherNoBubbleImage.setImageBitmap(BitmapUtil.getVideoBitmap(activity, resizeView(bitmap)));
        } else {
            holder.otherNoBubbleImage.setImageDrawable(null);
        }

        holder.otherNoBubbleImage.setSelected(true);
        holder.otherNoBubbleImage.setOnClickListener(new OtherOnClickListener(activity, message, null, null));

        populateCustomerPhoto(customer, holder.otherThumbnail, parent, R.drawable.background_img_chat_item_others);
        showOtherTime(holder, message);
    }

    /**
     * Document row, drawn on the "my" side for every sender. The bubble shows the file area, with
     * name, size text and icon taken from the Message's display helpers.
     */
    private void setMyFileView(Message message, ViewHolder holder, ViewGroup parent) {

        cleanViewHolder(holder);

        holder.boxMyMessage.setVisibility(View.VISIBLE);
        holder.myBubble.setVisibility(View.VISIBLE);
        holder.myBubble.setBackgroundResource(ViewUtils.MSG_MY_COLOR);
        holder.myFileArea.setVisibility(View.VISIBLE);
        holder.myFileIcon.setVisibility(View.VISIBLE);
        holder.myFileName.setVisibility(View.VISIBLE);
        holder.myFileDesc.setVisibility(View.VISIBLE);

        holder.myBubble.setSelected(true);
        holder.myBubble.setOnClickListener(new MyOnClickListener(activity, message, null, null));

        populateMyContactPhoto(message.getFromJid(), holder.myThumbnail, parent, R.drawable.background_img_chat_item_user);

        // The file fields are filled after the avatar, and their views were already made visible
        // above, so their order here does not affect the result.
        holder.myFileName.setText(message.getFileNameForDisp());
        holder.myFileDesc.setText(message.getFileSizeToDisp());
        holder.myFileIcon.setImageResource(message.getIconResourceId());

        showMyTime(holder, message);
    }

    /**
     * Formats the message's server timestamp with DateTimeUtil style 2 and shows it under the
     * outgoing bubble.
     */
    private void showMyTime(ViewHolder holder, Message message) {
        holder.myMessageTime.setText(DateTimeUtil.getTimeStr(activity, message.getServerTime(), 2));
        holder.myMessageTime.setVisibility(View.VISIBLE);
    }

    /**
     * Same formatting as showMyTime, written to the customer-side time view.
     */
    private void showOtherTime(ViewHolder holder, Message message) {
        holder.otherMessageTime.setText(DateTimeUtil.getTimeStr(activity, message.getServerTime(), 2));
        holder.otherMessageTime.setVisibility(View.VISIBLE);
    }
}
