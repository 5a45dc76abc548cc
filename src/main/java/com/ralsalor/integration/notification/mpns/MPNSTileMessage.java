package com.ralsalor.integration.notification.mpns;

import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * Message to send to MPNS tiles.
 */
public final class MPNSTileMessage extends MPNSMessage implements Serializable {
    private static final long serialVersionUID = -5189028360381341461L;

    private static final String PARAM_TITLE = "title";

    private static final String PARAM_COUNT = "count";

    private static final String PARAM_ID = "id";

    private static final String PARAM_BACKGROUND_IMAGE = "backgroundImage";

    private static final String PARAM_SMALL_BACKGROUND_IMAGE = "smallBackgroundImage";

    private static final String PARAM_WIDE_BACKGROUND_IMAGE = "wideBackgroundImage";

    private static final String PARAM_WIDE_BACK_BACKGROUND_IMAGE = "wideBackBackgroundImage";

    private static final String PARAM_WIDE_BACK_CONTENT = "wideBackContent";

    private static final String PARAM_BACK_BACKGROUND_IMAGE = "backBackgroundImage";

    private static final String PARAM_BACK_TITLE = "backTitle";

    private static final String PARAM_BACK_CONTENT = "backContent";

    private static final String PARAM_SMALL_ICON_IMAGE = "smallIconImage";

    private static final String PARAM_ICON_IMAGE = "iconImage";

    private static final String PARAM_WIDE_CONTENT1 = "wideContent1";

    private static final String PARAM_WIDE_CONTENT2 = "wideContent2";

    private static final String PARAM_WIDE_CONTENT3 = "wideContent3";

    /**
     * The key text and the field name read "backgroun" without the final d, and this key is what
     * toString prints. The XML element written in toMessage is spelled BackgroundColor,
     * independently of this key.
     */
    private static final String PARAM_BACKGROUND_COLOR = "backgrounColor";

    private static final String PARAM_CYCLE_IMAGE1 = "cycleImage1";

    private static final String PARAM_CYCLE_IMAGE2 = "cycleImage2";

    private static final String PARAM_CYCLE_IMAGE3 = "cycleImage3";

    private static final String PARAM_CYCLE_IMAGE4 = "cycleImage4";

    private static final String PARAM_CYCLE_IMAGE5 = "cycleImage5";

    private static final String PARAM_CYCLE_IMAGE6 = "cycleImage6";

    private static final String PARAM_CYCLE_IMAGE7 = "cycleImage7";

    private static final String PARAM_CYCLE_IMAGE8 = "cycleImage8";

    private static final String PARAM_CYCLE_IMAGE9 = "cycleImage9";

    /**
     * The text of each constant is the value written into the Template attribute of the tile
     * element, so renaming a constant changes nothing on the wire, but changing its text does.
     */
    private static enum TileType {
        FLIP("FlipTile"), ICONIC("IconicTile"), CYCLIC("CycleTile");

        private final String text;

        TileType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The title text of the tile.
     */
    private final String title;

    /**
     * The number to display on the tile.
     */
    private final int count;

    /**
     * The identifier of the tile.
     */
    private final String id;

    /**
     * The local path or URI of the background image of the tile.
     */
    private final String backgroundImage;

    /**
     * The local path or URI of the small background image of the tile.
     */
    private final String smallBackgroundImage;

    /**
     * The local path or URI of the wide background image of the tile.
     */
    private final String wideBackgroundImage;

    /**
     * The local path or URI of a wide background image for the back of the flip
     * tile.
     */
    private final String wideBackBackgroundImage;

    /**
     * The text that appears on the back of a wide flip tile.
     */
    private final String wideBackContent;

    /**
     * The local path or URI of an image that appears on the back of a flip
     * tile.
     */
    private final String backBackgroundImage;

    /**
     * The title that appears on the back of a flip tile.
     */
    private final String backTitle;

    /**
     * The text that appears on the back of a flip tile.
     */
    private final String backContent;

    /**
     * The local path or URI of the image to use in a small iconic tile.
     */
    private final String smallIconImage;

    /**
     * The local path or URI of the image to use in an iconic tile.
     */
    private final String iconImage;

    /**
     * The text to display on the first line of the iconic tile.
     */
    private final String wideContent1;

    /**
     * The text to display on the second line of the iconic tile.
     */
    private final String wideContent2;

    /**
     * The text to display on the third line of the iconic tile.
     */
    private final String wideContent3;

    /**
     * The background color of the iconic tile.
     */
    private final String backgrounColor;

    /**
     * The local path or URI of the first image to use in the cycling tile.
     */
    private final String cycleImage1;

    /**
     * The local path or URI of the second image to use in the cycling tile.
     */
    private final String cycleImage2;

    /**
     * The local path or URI of the third image to use in the cycling tile.
     */
    private final String cycleImage3;

    /**
     * The local path or URI of the fourth image to use in the cycling tile.
     */
    private final String cycleImage4;

    /**
     * The local path or URI of the fifth image to use in the cycling tile.
     */
    private final String cycleImage5;

    /**
     * The local path or URI of the sixth image to use in the cycling tile.
     */
    private final String cycleImage6;

    /**
     * The local path or URI of the seventh image to use in the cycling tile.
     */
    private final String cycleImage7;

    /**
     * The local path or URI of the eighth image to use in the cycling tile.
     */
    private final String cycleImage8;

    /**
     * The local path or URI of the ninth image to use in the cycling tile.
     */
    private final String cycleImage9;

    /**
     * Every field starts as null, meaning it is left out of the payload, except count, which
     * starts at -1, leaving the Count element out. A count of 0 sends a Count Clear.
     */
    public static final class Builder extends MPNSMessage.Builder {
        private String title;

        private int count = -1;

        private String id;

        private String backgroundImage;

        private String smallBackgroundImage;

        private String wideBackgroundImage;

        private String wideBackBackgroundImage;

        private String wideBackContent;

        private String backBackgroundImage;

        private String backTitle;

        private String backContent;

        private String smallIconImage;

        private String iconImage;

        private String wideContent1;

        private String wideContent2;

        private String wideContent3;

        private String backgrounColor;

        private String cycleImage1;

        private String cycleImage2;

        private String cycleImage3;

        private String cycleImage4;

        private String cycleImage5;

        private String cycleImage6;

        private String cycleImage7;

        private String cycleImage8;

        private String cycleImage9;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder backgroundImage(String backgroundImage) {
            this.backgroundImage = backgroundImage;
            return this;
        }

        public Builder smallBackgroundImage(String smallBackgroundImage) {
            this.smallBackgroundImage = smallBackgroundImage;
            return this;
        }

        public Builder wideBackgroundImage(String wideBackgroundImage) {
            this.wideBackgroundImage = wideBackgroundImage;
            return this;
        }

        public Builder wideBackBackgroundImage(String wideBackBackgroundImage) {
            this.wideBackBackgroundImage = wideBackBackgroundImage;
            return this;
        }

        public Builder wideBackContent(String wideBackContent) {
            this.wideBackContent = wideBackContent;
            return this;
        }

        public Builder backBackgroundImage(String backBackgroundImage) {
            this.backBackgroundImage = backBackgroundImage;
            return this;
        }

        public Builder backTitle(String backTitle) {
            this.backTitle = backTitle;
            return this;
        }

        public Builder backContent(String backContent) {
            this.backContent = backContent;
            return this;
        }

        public Builder smallIconImage(String smallIconImage) {
            this.smallIconImage = smallIconImage;
            return this;
        }

        public Builder iconImage(String iconImage) {
            this.iconImage = iconImage;
            return this;
        }

        public Builder wideContent1(String wideContent1) {
            this.wideContent1 = wideContent1;
            return this;
        }

        public Builder wideContent2(String wideContent2) {
            this.wideContent2 = wideContent2;
            return this;
        }

        public Builder wideContent3(String wideContent3) {
            this.wideContent3 = wideContent3;
            return this;
        }

        public Builder backgrounColor(String backgrounColor) {
            this.backgrounColor = backgrounColor;
            return this;
        }

        public Builder cycleImage1(String cycleImage1) {
            this.cycleImage1 = cycleImage1;
            return this;
        }

        public Builder cycleImage2(String cycleImage2) {
            this.cycleImage2 = cycleImage2;
            return this;
        }

        public Builder cycleImage3(String cycleImage3) {
            this.cycleImage3 = cycleImage3;
            return this;
        }

        public Builder cycleImage4(String cycleImage4) {
            this.cycleImage4 = cycleImage4;
            return this;
        }

        public Builder cycleImage5(String cycleImage5) {
            this.cycleImage5 = cycleImage5;
            return this;
        }

        public Builder cycleImage6(String cycleImage6) {
            this.cycleImage6 = cycleImage6;
            return this;
        }

        public Builder cycleImage7(String cycleImage7) {
            this.cycleImage7 = cycleImage7;
            return this;
        }

        public Builder cycleImage8(String cycleImage8) {
            this.cycleImage8 = cycleImage8;
            return this;
        }

        public Builder cycleImage9(String cycleImage9) {
            this.cycleImage9 = cycleImage9;
            return this;
        }

        public MPNSTileMessage build() {
            return new MPNSTileMessage(this);
        }
    }

    /**
     * Field values are copied as they stand; no validation is done here, so blank strings and
     * negative counts reach toMessage unchanged.
     */
    private MPNSTileMessage(Builder builder) {
        super(builder);
        this.title = builder.title;
        this.count = builder.count;
        this.id = builder.id;
        this.backgroundImage = builder.backgroundImage;
        this.smallBackgroundImage = builder.smallBackgroundImage;
        this.wideBackgroundImage = builder.wideBackgroundImage;
        this.wideBackBackgroundImage = builder.wideBackBackgroundImage;
        this.wideBackContent = builder.wideBackContent;
        this.backBackgroundImage = builder.backBackgroundImage;
        this.backTitle = builder.backTitle;
        this.backContent = builder.backContent;
        this.smallIconImage = builder.smallIconImage;
        this.iconImage = builder.iconImage;
        this.wideContent1 = builder.wideContent1;
        this.wideContent2 = builder.wideContent2;
        this.wideContent3 = builder.wideContent3;
        this.backgrounColor = builder.backgrounColor;
        this.cycleImage1 = builder.cycleImage1;
        this.cycleImage2 = builder.cycleImage2;
        this.cycleImage3 = builder.cycleImage3;
        this.cycleImage4 = builder.cycleImage4;
        this.cycleImage5 = builder.cycleImage5;
        this.cycleImage6 = builder.cycleImage6;
        this.cycleImage7 = builder.cycleImage7;
        this.cycleImage8 = builder.cycleImage8;
        this.cycleImage9 = builder.cycleImage9;
    }

    /**
     * Gets the title text of the tile.
     */
    public String title() {
        return title;
    }

    /**
     * Gets the number to display on the tile.
     */
    public Integer getCount() {
        return count;
    }

    /**
     * Gets the identifier of the tile.
     */
    public String id() {
        return id;
    }

    /**
     * Gets the local path or URI of the background image of the tile.
     */
    public String backgroundImage() {
        return backgroundImage;
    }

    /**
     * Gets the local path or URI of the small background image of the tile.
     */
    public String smallBackgroundImage() {
        return smallBackgroundImage;
    }

    /**
     * Gets the local path or URI of the wide background image of the tile.
     */
    public String wideBackgroundImage() {
        return wideBackgroundImage;
    }

    /**
     * Gets the local path or URI of a wide background image for the back of the
     * flip tile.
     */
    public String wideBackBackgroundImage() {
        return wideBackBackgroundImage;
    }

    /**
     * Gets the text that appears on the back of a wide flip tile.
     */
    public String wideBackContent() {
        return wideBackContent;
    }

    /**
     * Gets the local path or URI of an image that appears on the back of a flip
     * tile.
     */
    public String backBackgroundImage() {
        return backBackgroundImage;
    }

    /**
     * Gets the title that appears on the back of a flip tile.
     */
    public String backTitle() {
        return backTitle;
    }

    /**
     * Gets the text that appears on the back of a flip tile.
     */
    public String backContent() {
        return backContent;
    }

    /**
     * Gets the local path or URI of the image to use in a small iconic tile.
     */
    public String smallIconImage() {
        return smallIconImage;
    }

    /**
     * Gets the local path or URI of the image to use in an iconic tile.
     */
    public String iconImage() {
        return iconImage;
    }

    /**
     * Gets the text to display on the first line of the iconic tile.
     */
    public String wideContent1() {
        return wideContent1;
    }

    /**
     * Gets the text to display on the second line of the iconic tile.
     */
    public String wideContent2() {
        return wideContent2;
    }

    /**
     * Gets the text to display on the third line of the iconic tile.
     */
    public String wideContent3() {
        return wideContent3;
    }

    /**
     * Gets the background color of the iconic tile.
     */
    public String backgrounColor() {
        return backgrounColor;
    }

    /**
     * Gets the local path or URI of the first image to use in the cycling tile.
     */
    public String cycleImage1() {
        return cycleImage1;
    }

    /**
     * Gets the local path or URI of the second image to use in the cycling
     * tile.
     */
    public String cycleImage2() {
        return cycleImage2;
    }

    /**
     * Gets the local path or URI of the third image to use in the cycling tile.
     */
    public String cycleImage3() {
        return cycleImage3;
    }

    /**
     * Gets the local path or URI of the fourth image to use in the cycling
     * tile.
     */
    public String cycleImage4() {
        return cycleImage4;
    }

    /**
     * Gets the local path or URI of the fifth image to use in the cycling tile.
     */
    public String cycleImage5() {
        return cycleImage5;
    }

    /**
     * Gets the local path or URI of the sixth image to use in the cycling tile.
     */
    public String cycleImage6() {
        return cycleImage6;
    }

    /**
     * Gets the local path or URI of the seventh image to use in the cycling
     * tile.
     */
    public String cycleImage7() {
        return cycleImage7;
    }

    /**
     * Gets the local path or URI of the eighth image to use in the cycling
     * tile.
     */
    public String cycleImage8() {
        return cycleImage8;
    }

    /**
     * Gets the local path or URI of the ninth image to use in the cycling tile.
     */
    public String cycleImage9() {
        return cycleImage9;
    }

    @Override
    public String toString() {
        StringBuilder sbr = new StringBuilder("TileMessage(");
        // The same test toMessage uses, so the string shows a field list exactly when a payload
        // would be produced. When nothing is set the result is just "TileMessage()".
        if (isTileMessagePropertiesSet(title, count, backgroundImage, smallBackgroundImage, wideBackgroundImage,
                wideBackBackgroundImage, wideBackContent, backBackgroundImage, backTitle, backContent, smallIconImage,
                iconImage, wideContent1, wideContent2, wideContent3, backgrounColor, cycleImage1, cycleImage2,
                cycleImage3, cycleImage4, cycleImage5, cycleImage6, cycleImage7, cycleImage8, cycleImage9)) {
            if (title != null) {
                sbr.append(PARAM_TITLE).append("=").append(title).append(",");
            }

            // Mirrors toMessage: a negative count, the Builder default, is left out, while zero is
            // listed.
            if (count >= 0) {
                sbr.append(PARAM_COUNT).append("=").append(count).append(",");
            }

            if (id != null) {
                sbr.append(PARAM_ID).append("=").append(id).append(",");
            }

            if (backgroundImage != null) {
                sbr.append(PARAM_BACKGROUND_IMAGE).append("=").append(backgroundImage).append(",");
            }

            if (smallBackgroundImage != null) {
                sbr.append(PARAM_SMALL_BACKGROUND_IMAGE).append("=").append(smallBackgroundImage).append(",");
            }

            if (wideBackgroundImage != null) {
                sbr.append(PARAM_WIDE_BACKGROUND_IMAGE).append("=").append(wideBackgroundImage).append(",");
            }

            if (wideBackBackgroundImage != null) {
                sbr.append(PARAM_WIDE_BACK_BACKGROUND_IMAGE).append("=").append(wideBackBackgroundImage).append(",");
            }

            if (wideBackContent != null) {
                sbr.append(PARAM_WIDE_BACK_CONTENT).append("=").append(wideBackContent).append(",");
            }

            if (backBackgroundImage != null) {
                sbr.append(PARAM_BACK_BACKGROUND_IMAGE).append("=").append(backBackgroundImage).append(",");
            }

            if (backTitle != null) {
                sbr.append(PARAM_BACK_TITLE).append("=").append(backTitle).append(",");
            }

            if (backContent != null) {
                sbr.append(PARAM_BACK_CONTENT).append("=").append(backContent).append(",");
            }

            if (smallIconImage != null) {
                sbr.append(PARAM_SMALL_ICON_IMAGE).append("=").append(smallIconImage).append(",");
            }

            if (iconImage != null) {
                sbr.append(PARAM_ICON_IMAGE).append("=").append(iconImage).append(",");
            }

            if (wideContent1 != null) {
                sbr.append(PARAM_WIDE_CONTENT1).append("=").append(wideContent1).append(",");
            }

            if (wideContent2 != null) {
                sbr.append(PARAM_WIDE_CONTENT2).append("=").append(wideContent2).append(",");
            }

            if (wideContent3 != null) {
                sbr.append(PARAM_WIDE_CONTENT3).append("=").append(wideContent3).append(",");
            }

            if (backgrounColor != null) {
                sbr.append(PARAM_BACKGROUND_COLOR).append("=").append(backgrounColor).append(",");
            }

            if (cycleImage1 != null) {
                sbr.append(PARAM_CYCLE_IMAGE1).append("=").append(cycleImage1).append(",");
            }

            if (cycleImage2 != null) {
                sbr.append(PARAM_CYCLE_IMAGE2).append("=").append(cycleImage2).append(",");
            }

            if (cycleImage3 != null) {
                sbr.append(PARAM_CYCLE_IMAGE3).append("=").append(cycleImage3).append(",");
            }

            if (cycleImage4 != null) {
                sbr.append(PARAM_CYCLE_IMAGE4).append("=").append(cycleImage4).append(",");
            }

            if (cycleImage5 != null) {
                sbr.append(PARAM_CYCLE_IMAGE5).append("=").append(cycleImage5).append(",");
            }

            if (cycleImage6 != null) {
                sbr.append(PARAM_CYCLE_IMAGE6).append("=").append(cycleImage6).append(",");
            }

            if (cycleImage7 != null) {
                sbr.append(PARAM_CYCLE_IMAGE7).append("=").append(cycleImage7).append(",");
            }

            if (cycleImage8 != null) {
                sbr.append(PARAM_CYCLE_IMAGE8).append("=").append(cycleImage8).append(",");
            }

            if (cycleImage9 != null) {
                sbr.append(PARAM_CYCLE_IMAGE9).append("=").append(cycleImage9).append(",");
            }

            // Drops the trailing comma left by the last field written. The check above guarantees
            // at least one field was appended, since anything that makes it pass is also written
            // here, so this never deletes the opening parenthesis.
            sbr.delete(sbr.length() - 1, sbr.length());
        }

        sbr.append(")");
        return sbr.toString();
    }

    /**
     * Callers must accept null here, as MPNS tiles are sent only through the XML from toMessage.
     */
    @Override
    public JSONObject toJson() {
        // Tile messages have no JSON form.
        return null;
    }

    @Override
    public byte[] toMessage() {
        // With nothing to update there is no payload, and callers get null instead of an empty
        // tile element.
        if (!isTileMessagePropertiesSet(title, count, backgroundImage, smallBackgroundImage, wideBackgroundImage,
                wideBackBackgroundImage, wideBackContent, backBackgroundImage, backTitle, backContent, smallIconImage,
                iconImage, wideContent1, wideContent2, wideContent3, backgrounColor, cycleImage1, cycleImage2,
                cycleImage3, cycleImage4, cycleImage5, cycleImage6, cycleImage7, cycleImage8, cycleImage9)) {
            return null;
        }

        StringBuilder sbr = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><wp:Notification xmlns:wp=\"WPNotification\"><wp:Tile");

        if (id != null) {
            sbr.append(" Id=\"" + escapeXml(id) + "\"");
        }

        // The template is picked from which fields are set, so it must come after all fields are
        // final; see getTileTemplateType for the precedence of cycle over iconic over flip.
        sbr.append(" Template=\"" + getTileTemplateType() + "\">");

        // For each text or image field, null leaves the element out, so the device keeps its
        // current value. A blank or whitespace-only value sends a Clear action, and anything else
        // sends an Update with the escaped value.
        if (title != null) {
            // Trimming is only used to test for blank; the Update branch writes the untrimmed
            // title.
            if (title.trim().isEmpty()) {
                sbr.append("<wp:Title Action=\"Clear\"></wp:Title>");
            } else {
                sbr.append("<wp:Title Action=\"Update\">" + escapeXml(title) + "</wp:Title>");
            }
        }

        // A negative count omits the Count element entirely, zero sends a Clear action, and a
        // positive count sends an Update. For example, 5 gives <wp:Count
        // Action="Update">5</wp:Count>.
        if (count >= 0) {
            if (count == 0) {
                sbr.append("<wp:Count Action=\"Clear\"></wp:Count>");
            } else {
                sbr.append("<wp:Count Action=\"Update\">" + count + "</wp:Count>");
            }
        }

        if (backgroundImage != null) {
            if (backgroundImage.trim().isEmpty()) {
                sbr.append("<wp:BackgroundImage Action=\"Clear\"></wp:BackgroundImage>");
            } else {
                sbr.append("<wp:BackgroundImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(backgroundImage) + "\">" + escapeXml(backgroundImage)
                        + "</wp:BackgroundImage>");
            }
        }

        if (smallBackgroundImage != null) {
            if (smallBackgroundImage.trim().isEmpty()) {
                sbr.append("<wp:SmallBackgroundImage Action=\"Clear\"></wp:SmallBackgroundImage>");
            } else {
                sbr.append("<wp:SmallBackgroundImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(smallBackgroundImage) + "\">" + escapeXml(smallBackgroundImage)
                        + "</wp:SmallBackgroundImage>");
            }
        }

        if (wideBackgroundImage != null) {
            if (wideBackgroundImage.trim().isEmpty()) {
                sbr.append("<wp:WideBackgroundImage Action=\"Clear\"></wp:WideBackgroundImage>");
            } else {
                sbr.append("<wp:WideBackgroundImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(wideBackgroundImage) + "\">" + escapeXml(wideBackgroundImage)
                        + "</wp:WideBackgroundImage>");
            }
        }

        if (wideBackBackgroundImage != null) {
            if (wideBackBackgroundImage.trim().isEmpty()) {
                sbr.append("<wp:WideBackBackgroundImage Action=\"Clear\"></wp:WideBackBackgroundImage>");
            } else {
                sbr.append("<wp:WideBackBackgroundImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(wideBackBackgroundImage) + "\">" + escapeXml(wideBackBackgroundImage)
                        + "</wp:WideBackBackgroundImage>");
            }
        }

        if (wideBackContent != null) {
            if (wideBackContent.trim().isEmpty()) {
                sbr.append("<wp:WideBackContent Action=\"Clear\"></wp:WideBackContent>");
            } else {
                sbr.append("<wp:WideBackContent Action=\"Update\">" + escapeXml(wideBackContent)
                        + "</wp:WideBackContent>");
            }
        }

        if (backBackgroundImage != null) {
            if (backBackgroundImage.trim().isEmpty()) {
                sbr.append("<wp:BackBackgroundImage Action=\"Clear\"></wp:BackBackgroundImage>");
            } else {
                sbr.append("<wp:BackBackgroundImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(backBackgroundImage) + "\">" + escapeXml(backBackgroundImage)
                        + "</wp:BackBackgroundImage>");
            }
        }

        if (backTitle != null) {
            if (backTitle.trim().isEmpty()) {
                sbr.append("<wp:BackTitle Action=\"Clear\"></wp:BackTitle>");
            } else {
                sbr.append("<wp:BackTitle Action=\"Update\">" + escapeXml(backTitle) + "</wp:BackTitle>");
            }
        }

        if (backContent != null) {
            if (backContent.trim().isEmpty()) {
                sbr.append("<wp:BackContent Action=\"Clear\"></wp:BackContent>");
            } else {
                sbr.append("<wp:BackContent Action=\"Update\">" + escapeXml(backContent) + "</wp:BackContent>");
            }
        }

        if (smallIconImage != null) {
            if (smallIconImage.trim().isEmpty()) {
                sbr.append("<wp:SmallIconImage Action=\"Clear\"></wp:SmallIconImage>");
            } else {
                sbr.append("<wp:SmallIconImage Action=\"Update\" IsRelative=\""
                        + getIsRelativeForImage(smallIconImage) + "\">" + escapeXml(smallIconImage)
                        + "</wp:SmallIconImage>");
            }
        }

        if (iconImage != null) {
            if (iconImage.trim().isEmpty()) {
                sbr.append("<wp:IconImage Action=\"Clear\"></wp:IconImage>");
            } else {
                sbr.append("<wp:IconImage Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(iconImage) + "\">"
                        + escapeXml(iconImage) + "</wp:IconImage>");
            }
        }

        if (wideContent1 != null) {
            if (wideContent1.trim().isEmpty()) {
                sbr.append("<wp:WideContent1 Action=\"Clear\"></wp:WideContent1>");
            } else {
                sbr.append("<wp:WideContent1 Action=\"Update\">" + escapeXml(wideContent1) + "</wp:WideContent1>");
            }
        }

        if (wideContent2 != null) {
            if (wideContent2.trim().isEmpty()) {
                sbr.append("<wp:WideContent2 Action=\"Clear\"></wp:WideContent2>");
            } else {
                sbr.append("<wp:WideContent2 Action=\"Update\">" + escapeXml(wideContent2) + "</wp:WideContent2>");
            }
        }

        if (wideContent3 != null) {
            if (wideContent3.trim().isEmpty()) {
                sbr.append("<wp:WideContent3 Action=\"Clear\"></wp:WideContent3>");
            } else {
                sbr.append("<wp:WideContent3 Action=\"Update\">" + escapeXml(wideContent3) + "</wp:WideContent3>");
            }
        }

        if (backgrounColor != null) {
            if (backgrounColor.trim().isEmpty()) {
                sbr.append("<wp:BackgroundColor Action=\"Clear\"></wp:BackgroundColor>");
            } else {
                sbr.append("<wp:BackgroundColor Action=\"Update\">" + escapeXml(backgrounColor)
                        + "</wp:BackgroundColor>");
            }
        }

        if (cycleImage1 != null) {
            if (cycleImage1.trim().isEmpty()) {
                sbr.append("<wp:CycleImage1 Action=\"Clear\"></wp:CycleImage1>");
            } else {
                sbr.append("<wp:CycleImage1 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage1)
                        + "\">" + escapeXml(cycleImage1) + "</wp:CycleImage1>");
            }
        }

        if (cycleImage2 != null) {
            if (cycleImage2.trim().isEmpty()) {
                sbr.append("<wp:CycleImage2 Action=\"Clear\"></wp:CycleImage2>");
            } else {
                sbr.append("<wp:CycleImage2 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage2)
                        + "\">" + escapeXml(cycleImage2) + "</wp:CycleImage2>");
            }
        }

        if (cycleImage3 != null) {
            if (cycleImage3.trim().isEmpty()) {
                sbr.append("<wp:CycleImage3 Action=\"Clear\"></wp:CycleImage3>");
            } else {
                sbr.append("<wp:CycleImage3 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage3)
                        + "\">" + escapeXml(cycleImage3) + "</wp:CycleImage3>");
            }
        }

        if (cycleImage4 != null) {
            if (cycleImage4.trim().isEmpty()) {
                sbr.append("<wp:CycleImage4 Action=\"Clear\"></wp:CycleImage4>");
            } else {
                sbr.append("<wp:CycleImage4 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage4)
                        + "\">" + escapeXml(cycleImage4) + "</wp:CycleImage4>");
            }
        }

        if (cycleImage5 != null) {
            if (cycleImage5.trim().isEmpty()) {
                sbr.append("<wp:CycleImage5 Action=\"Clear\"></wp:CycleImage5>");
            } else {
                sbr.append("<wp:CycleImage5 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage5)
                        + "\">" + escapeXml(cycleImage5) + "</wp:CycleImage5>");
            }
        }

        if (cycleImage6 != null) {
            if (cycleImage6.trim().isEmpty()) {
                sbr.append("<wp:CycleImage6 Action=\"Clear\"></wp:CycleImage6>");
            } else {
                sbr.append("<wp:CycleImage6 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage6)
                        + "\">" + escapeXml(cycleImage6) + "</wp:CycleImage6>");
            }
        }

        if (cycleImage7 != null) {
            if (cycleImage7.trim().isEmpty()) {
                sbr.append("<wp:CycleImage7 Action=\"Clear\"></wp:CycleImage7>");
            } else {
                sbr.append("<wp:CycleImage7 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage7)
                        + "\">" + escapeXml(cycleImage7) + "</wp:CycleImage7>");
            }
        }

        if (cycleImage8 != null) {
            if (cycleImage8.trim().isEmpty()) {
                sbr.append("<wp:CycleImage8 Action=\"Clear\"></wp:CycleImage8>");
            } else {
                sbr.append("<wp:CycleImage8 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage8)
                        + "\">" + escapeXml(cycleImage8) + "</wp:CycleImage8>");
            }
        }

        if (cycleImage9 != null) {
            if (cycleImage9.trim().isEmpty()) {
                sbr.append("<wp:CycleImage9 Action=\"Clear\"></wp:CycleImage9>");
            } else {
                sbr.append("<wp:CycleImage9 Action=\"Update\" IsRelative=\"" + getIsRelativeForImage(cycleImage9)
                        + "\">" + escapeXml(cycleImage9) + "</wp:CycleImage9>");
            }
        }

        // Closes the tile and notification elements opened in the header; every element between
        // them is already closed.
        sbr.append("</wp:Tile> </wp:Notification>");

        try {
            // The bytes must be UTF-8 to match the encoding declared in the XML header. Every Java
            // platform is required to support UTF-8, so the catch exists only to satisfy the
            // checked exception.
            return sbr.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // Shouldn't happen.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Checks if any properties of tile message are set.
     * 
     * @return True if any of the tile message properties is set, false
     *         otherwise.
     */
    public static boolean isTileMessagePropertiesSet(String title, int count, String backgroundImage,
            String smallBackgroundImage, String wideBackgroundImage, String wideBackBackgroundImage,
            String wideBackContent, String backBackgroundImage, String backTitle, String backContent,
            String smallIconImage, String iconImage, String wideContent1, String wideContent2, String wideContent3,
            String backgrounColor, String cycleImage1, String cycleImage2, String cycleImage3, String cycleImage4,
            String cycleImage5, String cycleImage6, String cycleImage7, String cycleImage8, String cycleImage9) {
        // Count counts as set whenever it is zero or more; the Builder leaves count at -1 unless
        // told otherwise, so a message built with no setters reports nothing set. The id field is
        // not passed in, so an id alone does not make the message count as set.
        if (title != null || count >= 0 || backgroundImage != null || smallBackgroundImage != null
                || wideBackgroundImage != null || wideBackBackgroundImage != null || wideBackContent != null
                || backBackgroundImage != null || backTitle != null || backContent != null || smallIconImage != null
                || iconImage != null || wideContent1 != null || wideContent2 != null || wideContent3 != null
                || backgrounColor != null || cycleImage1 != null || cycleImage2 != null || cycleImage3 != null
                || cycleImage4 != null || cycleImage5 != null || cycleImage6 != null || cycleImage7 != null
                || cycleImage8 != null || cycleImage9 != null) {
            // some value is set for the tile message.
            return true;
        }
        return false;
    }

    /**
     * Any path starting with "http", which also covers "https", is treated as absolute; everything
     * else is taken as relative to the app. The check is case-sensitive, and a null argument would
     * throw, so callers only pass non-blank values.
     */
    private String getIsRelativeForImage(String imageShortPath) {
        if (imageShortPath.startsWith("http")) {
            return "false";
        } else {
            return "true";
        }
    }

    /**
     * Escapes text for use in XML element content and attribute values.
     */
    private static String escapeXml(String value) {
        // The ampersand must be replaced first, or the ampersands introduced by the later
        // replacements would be escaped a second time. For example, "<" would end up as
        // "&amp;lt;". Quotes are escaped too, so the same result is safe inside an attribute value
        // such as Id.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Any cycle image selects the cycle template, even if iconic fields are also set. Otherwise
     * any iconic-only field (small icon, icon, the three wide content lines or background color)
     * selects the iconic template. Flip is the fallback, so a message with only title, count or
     * back fields is sent as a flip tile.
     */
    private String getTileTemplateType() {
        String tileType = "";

        if (cycleImage1 == null && cycleImage2 == null && cycleImage3 == null && cycleImage4 == null
                && cycleImage5 == null && cycleImage6 == null && cycleImage7 == null && cycleImage8 == null
                && cycleImage9 == null) {
            // no cycle image is found.
            if (smallIconImage == null && iconImage == null && wideContent1 == null && wideContent2 == null
                    && wideContent3 == null && backgrounColor == null) {
                // No additional property is specified.
                tileType = TileType.FLIP.toString();
            } else {
                // At least one additional property is specified.
                tileType = TileType.ICONIC.toString();
            }
        } else {
            // At least one cycle image is found.
            tileType = TileType.CYCLIC.toString();
        }

        return tileType;
    }
}
