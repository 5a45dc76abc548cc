package com.ralsalor.integration.notification.mpns;

import com.ralsalor.integration.notification.DeviceSubscription;
import com.ralsalor.integration.notification.Mediator;
import com.ralsalor.integration.notification.MediatorType;
import com.ralsalor.integration.notification.Notification;
import com.ralsalor.server.integration.api.JSObjectConverter;
import com.ralsalor.server.util.JSONUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.mozilla.javascript.Scriptable;

/**
 * <p/>
 * The MPNS push notification. A Microsoft Push Notification Service (MPNS) specific notification. One or more
 * MPNS messages (raw, tile and toast) are built from each notification object.
 * </p>
 * <p/>
 * The data returned by the <em>getPayload()</em> method is the JSON payload of the raw message. The other getter
 * methods return the tile and toast properties.
 * </p>
 */
public class MPNSNotification extends Notification {

    /**
     * Name of the node in the JavaScript notification that holds the raw, tile and toast
     * sub-nodes.
     */
    private static final String MPNS_NAME = "MPNS";
    private static final String RAW_NAME = "raw";
    private static final String TOAST_NAME = "toast";
    private static final String TILE_NAME = "tile";

    //------------------------------------------------------------------------------------------------
    // Client properties from declaration.
    //------------------------------------------------------------------------------------------------

    /**
     * The PNS URI to which the notification is sent.
     */
    private final String uri;

    /**
     * The title of the tile.
     */
    private String title;

    /**
     * The tile count, or -1 if not set.
     */
    private int count = -1;

    /**
     * The raw message payload, as formatted JSON bytes.
     */
    private byte[] payload;

    /**
     * The tile id.
     */
    private String id;

    /**
     * The background image of the tile.
     */
    private String backgroundImage;

    /**
     * The small background image of the tile.
     */
    private String smallBackgroundImage;

    /**
     * The wide background image of the tile.
     */
    private String wideBackgroundImage;

    /**
     * The background image for the wide back of the tile.
     */
    private String wideBackBackgroundImage;

    /**
     * Text to be used as the content of the wide back of the tile.
     */
    private String wideBackContent;

    /**
     * The background image for the back of the tile.
     */
    private String backBackgroundImage;

    /**
     * Text to be used as the title of the back of the tile.
     */
    private String backTitle;

    /**
     * Text to be used as the body(content) of the back of the tile.
     */
    private String backContent;

    /**
     * The small icon image of the tile.
     */
    private String smallIconImage;

    /**
     * The icon image of the tile.
     */
    private String iconImage;

    /**
     * Wide content line 1.
     */
    private String wideContent1;

    /**
     * Wide content line 2.
     */
    private String wideContent2;

    /**
     * Wide content line 3.
     */
    private String wideContent3;

    /**
     * The background color for the tile.
     */
    private String backgrounColor;

    /**
     * Cycle tile image 1.
     */
    private String cycleImage1;

    /**
     * Cycle tile image 2.
     */
    private String cycleImage2;

    /**
     * Cycle tile image 3.
     */
    private String cycleImage3;

    /**
     * Cycle tile image 4.
     */
    private String cycleImage4;

    /**
     * Cycle tile image 5.
     */
    private String cycleImage5;

    /**
     * Cycle tile image 6.
     */
    private String cycleImage6;

    /**
     * Cycle tile image 7.
     */
    private String cycleImage7;

    /**
     * Cycle tile image 8.
     */
    private String cycleImage8;

    /**
     * Cycle tile image 9.
     */
    private String cycleImage9;

    /**
     * The first line of text to be shown on the Toast.
     */
    private String text1;

    /**
     * The second line of text to be shown on the Toast.
     */
    private String text2;

    /**
     * The toast param.
     */
    private String param;

    /**
     * The toast alias.
     */
    private String alias;

    //------------------------------------------------------------------------------------------------
    // Dynamic properties.
    //------------------------------------------------------------------------------------------------

    /**
     * The messages that must be sent to MPNS, built on first use.
     */
    private Collection<MPNSMessage> messages;

    /**
     * Constructor when the PNS URI is given as the "token" of the notification.
     *
     * @param jsNotification
     *            The JavaScript declarative JSON-based MPNS {@link Notification} notification. It is assumed that all
     *            payload specific attributes are located in the "MPNS" node.
     */
    public MPNSNotification(Scriptable jsNotification) {
        super(jsNotification);
        // The token is read with true while the MPNS node is read with false, so the two lookups
        // follow different rules for a missing value.
        this.uri = (String) JSONUtils.getValue(jsNotification, "token", true);
        // A missing MPNS node gives a null argument to setPropertiesFromJS, whose getValue calls
        // must then handle a null object.
        Scriptable mpnsJS = (Scriptable) JSONUtils.getValue(jsNotification, MPNS_NAME, false);
        setPropertiesFromJS(mpnsJS);
    }

    /**
     * Constructor when the message is part of a device subscription.
     *
     * @param subscription
     *            Device subscription object
     * @param jsNotification
     *            The JavaScript declarative JSON-based MPNS {@link Notification} notification. It is assumed that all
     *            payload specific attributes are located in the "MPNS" node.
     */
    public MPNSNotification(DeviceSubscription subscription, Scriptable jsNotification) {
        super(subscription, jsNotification);
        // With a subscription, the PNS URI comes from the subscription token rather than from the
        // notification.
        this.uri = subscription.getToken();
        Scriptable mpnsJS = (Scriptable) JSONUtils.getValue(jsNotification, MPNS_NAME, false);
        setPropertiesFromJS(mpnsJS);
    }

    /**
     * Fetches and sets the fields from the javascript notification
     *
     * @param mpnsJS the "MPNS" node of the notification
     */
    private void setPropertiesFromJS(Scriptable mpnsJS) {
        // Each of raw, tile and toast is optional; an absent node leaves its fields null and that
        // message is not built.
        Scriptable rawJS = (Scriptable) JSONUtils.getValue(mpnsJS, RAW_NAME, false);
        if (rawJS != null) {
            Scriptable payloadObj = (Scriptable) JSONUtils.getValue(rawJS, "payload", false);
            if ( payloadObj != null) {
                // The payload is the formatted JSON text encoded as UTF-8, as tile and toast
                // messages are.
                this.payload = JSObjectConverter.toFormattedJSONString(payloadObj).getBytes(StandardCharsets.UTF_8);
            }
        }
        Scriptable tileJS = (Scriptable) JSONUtils.getValue(mpnsJS, TILE_NAME, false);
        if (tileJS != null) {
            this.title = (String) JSONUtils.getValue(tileJS, "title", false);
            // Any JSON number is accepted and truncated by intValue, for example 3.7 becomes 3; an
            // absent count keeps -1.
            Number countNumber = (Number) JSONUtils.getValue(tileJS, "count", false);
            if (countNumber != null) {
                this.count = countNumber.intValue();
            }
            this.id = (String) JSONUtils.getValue(tileJS, "id", false);
            this.backgroundImage = (String) JSONUtils.getValue(tileJS, "backgroundImage", false);
            this.smallBackgroundImage = (String) JSONUtils.getValue(tileJS, "smallBackgroundImage", false);
            this.wideBackgroundImage = (String) JSONUtils.getValue(tileJS, "wideBackgroundImage", false);
            this.wideBackBackgroundImage = (String) JSONUtils.getValue(tileJS, "wideBackBackgroundImage", false);
            this.wideBackContent = (String) JSONUtils.getValue(tileJS, "wideBackContent", false);
            this.backBackgroundImage = (String) JSONUtils.getValue(tileJS, "backBackgroundImage", false);
            this.backTitle = (String) JSONUtils.getValue(tileJS, "backTitle", false);
            this.backContent = (String) JSONUtils.getValue(tileJS, "backContent", false);
            this.smallIconImage = (String) JSONUtils.getValue(tileJS, "smallIconImage", false);
            this.iconImage = (String) JSONUtils.getValue(tileJS, "iconImage", false);
            this.wideContent1 = (String) JSONUtils.getValue(tileJS, "wideContent1", false);
            this.wideContent2 = (String) JSONUtils.getValue(tileJS, "wideContent2", false);
            this.wideContent3 = (String) JSONUtils.getValue(tileJS, "wideContent3", false);
            // The property name keeps the same spelling as the field, so declarations must use
            // "backgrounColor".
            this.backgrounColor = (String) JSONUtils.getValue(tileJS, "backgrounColor", false);
            this.cycleImage1 = (String) JSONUtils.getValue(tileJS, "cycleImage1", false);
            this.cycleImage2 = (String) JSONUtils.getValue(tileJS, "cycleImage2", false);
            this.cycleImage3 = (String) JSONUtils.getValue(tileJS, "cycleImage3", false);
            this.cycleImage4 = (String) JSONUtils.getValue(tileJS, "cycleImage4", false);
            this.cycleImage5 = (String) JSONUtils.getValue(tileJS, "cycleImage5", false);
            this.cycleImage6 = (String) JSONUtils.getValue(tileJS, "cycleImage6", false);
            this.cycleImage7 = (String) JSONUtils.getValue(tileJS, "cycleImage7", false);
            this.cycleImage8 = (String) JSONUtils.getValue(tileJS, "cycleImage8", false);
            this.cycleImage9 = (String) JSONUtils.getValue(tileJS, "cycleImage9", false);
        }
        Scriptable toastJS = (Scriptable) JSONUtils.getValue(mpnsJS, TOAST_NAME, false);
        if (toastJS != null) {
            this.text1 = (String) JSONUtils.getValue(toastJS, "text1", false);
            this.text2 = (String) JSONUtils.getValue(toastJS, "text2", false);
            this.param = (String) JSONUtils.getValue(toastJS, "param", false);
            // The alias is read with true, unlike the other toast properties read with false.
            this.alias = (String) JSONUtils.getValue(toastJS, "alias", true);
        }
    }

    /**
     * @return <code>uri</code>. The PNS URI.
     */
    public String getUri() {
        return uri;
    }

    /**
     * @return <code>title</code>. The MPNS title. Optional value.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return <code>count</code>. The MPNS integer count. Optional value. If not set, value is -1.
     */
    public int getCount() {
        return count;
    }

    /**
     * @return <code>payload</code>. The MPNS raw payload. Optional value.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * @return <code>id</code>. The tile id. Optional value.
     */
    public String getId() {
        return id;
    }

    /**
     * @return Tile
     */
    public String getBackgroundImage() {
        return backgroundImage;
    }

    /**
     * @return Tile
     */
    public String getSmallBackgroundImage() {
        return smallBackgroundImage;
    }

    /**
     * @return Tile
     */
    public String getWideBackgroundImage() {
        return wideBackgroundImage;
    }

    /**
     * @return Tile
     */
    public String getWideBackBackgroundImage() {
        return wideBackBackgroundImage;
    }

    /**
     * @return Tile
     */
    public String getWideBackContent() {
        return wideBackContent;
    }

    /**
     * @return Tile
     */
    public String getBackBackgroundImage() {
        return backBackgroundImage;
    }

    /**
     * @return Tile
     */
    public String getBackTitle() {
        return backTitle;
    }

    /**
     * @return Tile
     */
    public String getBackContent() {
        return backContent;
    }

    /**
     * @return Tile
     */
    public String getSmallIconImage() {
        return smallIconImage;
    }

    /**
     * @return Tile
     */
    public String getIconImage() {
        return iconImage;
    }

    /**
     * @return Tile
     */
    public String getWideContent1() {
        return wideContent1;
    }

    /**
     * @return Tile
     */
    public String getWideContent2() {
        return wideContent2;
    }

    /**
     * @return Tile
     */
    public String getWideContent3() {
        return wideContent3;
    }

    /**
     * @return Tile
     */
    public String getBackgrounColor() {
        return backgrounColor;
    }

    /**
     * @return Tile
     */
    public String getCycleImage1() {
        return cycleImage1;
    }

    /**
     * @return Tile
     */
    public String getCycleImage2() {
        return cycleImage2;
    }

    /**
     * @return Tile
     */
    public String getCycleImage3() {
        return cycleImage3;
    }

    /**
     * @return Tile
     */
    public String getCycleImage4() {
        return cycleImage4;
    }

    /**
     * @return Tile
     */
    public String getCycleImage5() {
        return cycleImage5;
    }

    /**
     * @return Tile
     */
    public String getCycleImage6() {
        return cycleImage6;
    }

    /**
     * @return Tile
     */
    public String getCycleImage7() {
        return cycleImage7;
    }

    /**
     * @return Tile
     */
    public String getCycleImage8() {
        return cycleImage8;
    }

    /**
     * @return Tile
     */
    public String getCycleImage9() {
        return cycleImage9;
    }

    /**
     * @return <code>text1</code>. The MPNS toast text. Optional value.
     */
    public String getText1() {
        return text1;
    }

    /**
     * @return <code>text2</code>. The MPNS toast text. Optional value.
     */
    public String getText2() {
        return text2;
    }

    /**
     * @return <code>param</code>. The MPNS toast param. Optional value.
     */
    public String getParam() {
        return param;
    }

    /**
     * @return <code>alias</code>. The MPNS toast alias.
     */
    public String getAlias() {
        return alias;
    }


    //------------------------------------------------------------------------------------------------
    // Notification methods
    //------------------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public void submit(Map<MediatorType, Mediator> mediators) {
        // This assumes a Microsoft mediator is in the map; if none is, the next line throws
        // NullPointerException.
        Mediator mediator = mediators.get(MediatorType.Microsoft);
        mediator.submitNotification(this);
    }

    /**
     * @return The MPNS messages built from the declarative JSON, created on first call.
     */
    public Collection<MPNSMessage> getMessages() {
        // Messages are built once and cached; later changes to the fields do not rebuild them, and
        // the lazy build is not synchronized.
        if (messages == null) {
            Collection<MPNSMessage> mpnsMessages = new ArrayList<MPNSMessage>();
            // A raw message exists only when the raw node held a payload object.
            if (payload != null) {
                MPNSRawMessage.Builder builder = new MPNSRawMessage.Builder();
                builder.payload(payload);
                builder.applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                MPNSRawMessage message = builder.build();
                mpnsMessages.add(message);
            }
            // The id is not passed to this check, so an id alone never creates a tile message.
            if (MPNSTileMessage.isTileMessagePropertiesSet(title, count, backgroundImage, smallBackgroundImage, wideBackgroundImage, wideBackBackgroundImage, wideBackContent,
                    backBackgroundImage, backTitle, backContent, smallIconImage, iconImage, wideContent1, wideContent2, wideContent3, backgrounColor, cycleImage1, cycleImage2, cycleImage3,
                    cycleImage4, cycleImage5, cycleImage6, cycleImage7, cycleImage8, cycleImage9)) {
                MPNSTileMessage.Builder builder = new MPNSTileMessage.Builder();
                if (title != null) {
                    builder.title(title);
                }
                // Negative counts, including the -1 "unset" default, are left out of the tile
                // message.
                if (count >= 0) {
                    builder.count(count);
                }

                if (id != null) {
                    builder.id(id);
                }
                if (backgroundImage != null) {
                    builder.backgroundImage(backgroundImage);
                }
                if (smallBackgroundImage != null) {
                    builder.smallBackgroundImage(smallBackgroundImage);
                }
                if (wideBackgroundImage != null) {
                    builder.wideBackgroundImage(wideBackgroundImage);
                }
                if (wideBackBackgroundImage != null) {
                    builder.wideBackBackgroundImage(wideBackBackgroundImage);
                }
                if (wideBackContent != null) {
                    builder.wideBackContent(wideBackContent);
                }
                if (backBackgroundImage != null) {
                    builder.backBackgroundImage(backBackgroundImage);
                }
                if (backTitle != null) {
                    builder.backTitle(backTitle);
                }
                if (backContent != null) {
                    builder.backContent(backContent);
                }
                if (smallIconImage != null) {
                    builder.smallIconImage(smallIconImage);
                }
                if (iconImage != null) {
                    builder.iconImage(iconImage);
                }
                if (wideContent1 != null) {
                    builder.wideContent1(wideContent1);
                }
                if (wideContent2 != null) {
                    builder.wideContent2(wideContent2);
                }
                if (wideContent3 != null) {
                    builder.wideContent3(wideContent3);
                }
                if (backgrounColor != null) {
                    builder.backgrounColor(backgrounColor);
                }
                if (cycleImage1 != null) {
                    builder.cycleImage1(cycleImage1);
                }
                if (cycleImage2 != null) {
                    builder.cycleImage2(cycleImage2);
                }
                if (cycleImage3 != null) {
                    builder.cycleImage3(cycleImage3);
                }
                if (cycleImage4 != null) {
                    builder.cycleImage4(cycleImage4);
                }
                if (cycleImage5 != null) {
                    builder.cycleImage5(cycleImage5);
                }
                if (cycleImage6 != null) {
                    builder.cycleImage6(cycleImage6);
                }
                if (cycleImage7 != null) {
                    builder.cycleImage7(cycleImage7);
                }
                if (cycleImage8 != null) {
                    builder.cycleImage8(cycleImage8);
                }
                if (cycleImage9 != null) {
                    builder.cycleImage9(cycleImage9);
                }
                builder.applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                MPNSTileMessage message = builder.build();
                mpnsMessages.add(message);
            }
            // The alias alone does not create a toast message; at least one text or param is
            // needed.
            if ((text1 != null) || (text2 != null) || (param != null)) {
                MPNSToastMessage.Builder builder = new MPNSToastMessage.Builder();
                if (text1 != null) {
                    builder.text1(text1);
                }
                if (text2 != null) {
                    builder.text2(text2);
                }
                if (param != null) {
                    builder.param(param);
                }

                // The alias is always passed, even when null.
                builder.alias(alias).applicationId(getApplicationId()).uri(uri).eventSourceId(getEventSourceId());
                MPNSToastMessage message = builder.build();
                mpnsMessages.add(message);
            }
            // The order of the list is raw, then tile, then toast, and this is the order the
            // mediator sends them in.
            messages = mpnsMessages;
        }
        return messages;
    }

    //------------------------------------------------------------------------------------------------
    // Special methods
    //------------------------------------------------------------------------------------------------

    /**
     * Prints this object including super class.
     *
     * @see com.ralsalor.integration.notification.Notification#toString()
     */
    @Override
    public String toString() {
        // The payload is printed as an array reference, not as its contents.
        return super.toString() + "\n uri: " + getUri() + "\n mediator: " + MediatorType.Microsoft.toString() + "\n count: " + getCount() + "\n title: " + getTitle() + "\n payload: " + payload + "\n id: "
                + id + "\n backgroundImage: " + backgroundImage + "\n smallBackgroundImage: " + smallBackgroundImage + "\n wideBackgroundImage: " + wideBackgroundImage + "\n wideBackBackgroundImage: "
                + wideBackBackgroundImage + "\n wideBackContent: " + wideBackContent + "\n backBackgroundImage: " + backBackgroundImage + "\n backTitle: " + backTitle + "\n backContent: "
                + backContent + "\n smallIconImage: " + smallIconImage + "\n iconImage: " + iconImage + "\n wideContent1: " + wideContent1 + "\n wideContent2: " + wideContent2 + "\n wideContent3: "
                + wideContent3 + "\n backgrounColor: " + backgrounColor + "\n cycleImage1: " + cycleImage1 + "\n cycleImage2: " + cycleImage2 + "\n cycleImage3: " + cycleImage3 + "\n cycleImage4: "
                + cycleImage4 + "\n cycleImage5: " + cycleImage5 + "\n cycleImage6: " + cycleImage6 + "\n cycleImage7: " + cycleImage7 + "\n cycleImage8: " + cycleImage8 + "\n cycleImage9: " + cycleImage9
                + "\n text1: " + text1 + "\n text2: " + text2 + "\n param: " + param + "\n)";
    }
}
