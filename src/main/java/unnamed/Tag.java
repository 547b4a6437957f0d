/*
 * Represents one saved code entry as a list row. It holds the entry's 16-byte identifier, creation
 * time, label, load-state flags and icon reference, paints itself as a two-line row, and converts
 * to and from record bytes. A row comes from the constructor or from fromBytes, which rebuilds it
 * from the layout toBytes writes. paint draws either a QR thumbnail or the shared status sprite,
 * depending on type, and then the label, date and time. Label scroll offset, measured label width
 * and screen width are static, so every row shares them; setLabel, setSelected and scroll update
 * them and repaint the shared canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Tag {

    /**
     * Small plain font used for every row's label width, line height and text.
     */
    public static final Font font = Font.getFont(
        Font.FACE_PROPORTIONAL,
        Font.STYLE_PLAIN,
        Font.SIZE_SMALL
    );

    public static final Command moveCommand = new Command(
            AppStorage.getString("Move"), Command.ITEM, 4);

    public static final Command drawCommand = new Command(
        AppStorage.getString("draw_command"), Command.ITEM, 1);

    public static final Command gotoCommand = new Command(
        AppStorage.getString("goto_command_short"), Command.ITEM, 2);

    public static final Command renameCommand = new Command(
        AppStorage.getString("rename_command"), Command.HELP, 2);

    public static final Command deleteCommand = new Command(
        AppStorage.getString("delete_command"), Command.HELP, 1);

    public static final Command saveCommand = new Command(
            AppStorage.getString("save_command_uiq"), Command.OK, 2);

    /**
     * Bits kept in flags; setFlags keeps them consistent, and paint picks the status sprite frame
     * from them.
     */
    public static final int FLAG_LOAD_FAILED = 0x02;
    
    public static final int FLAG_LOADED = 0x04;
    
    public static final int FLAG_LOADING = 0x40;

    public static final int FLAG_FAILED = 0x10;

    /**
     * When true, paint inverts the row colours (black background, white text) and lets an overlong
     * label scroll.
     */
    private boolean selected;

    /**
     * Shared by every constructor call to split the timestamp into date and time fields in the
     * default time zone.
     */
    private static final Calendar calendar = Calendar.getInstance();

    private static int fontHeight;
    
    /**
     * Captured by paint only while labelPixelWidth is still 0; scroll compares the label width
     * against the space this leaves.
     */
    public static int screenWidth;

    /**
     * Precomputed two-line text: date as dd/mm/yy, time as hh:mm on a 24-hour clock.
     */
    private final String dateText;

    private final String timeText;

    /**
     * Copy of the first 16 bytes passed in; it is both the QR payload and part of the identity
     * used by equals.
     */
    public final byte [] tagId;

    public final long timestamp;

    public String label;

    private Image thumb;

    public int flags;

    public long modified;

    public int slot;

    public boolean bookmarked;

    public boolean inHistory;

    /**
     * Left edge of the text column, set in paint from the thumbnail or icon width plus padding.
     */
    private int labelX;

    /**
     * Horizontal label shift in pixels, applied only to the selected row; being static, one value
     * serves the whole list.
     */
    public static int scrollOffset;

    public static int labelPixelWidth;

    public Vector menuCommands;
    
    public Command defaultCommand = drawCommand;
    
    public static Canvas canvas;
    
    public final byte kind;
    
    public static Sprite icon;
    
    /**
     * Thumbnail key passed to BookmarkBrowser.getThumbnail; for QR rows, 0 means only the QR image
     * is drawn.
     */
    public int iconId = 0;
    
    /**
     * Checksum of the bundled logo, set once by fromBytes and given to new rows as their iconId.
     */
    public static int defaultIconId = 0;

    /**
     * Scaled thumbnail kept between paints; setIconIndex clears it so the next paint reloads it.
     */
    public Image cachedIcon;

    /**
     * List type; 8 selects the status-sprite layout in paint, and any other value selects the QR
     * layout.
     */
    public byte type;

    /**
     * Throws if tagId holds fewer than 16 bytes; any bytes beyond 16 are ignored.
     */
    public Tag(byte [] tagId, long timestamp, int slot, byte kind) {
        this.slot = slot;
        fontHeight = font.getHeight();
        this.timestamp = timestamp;
        this.tagId = new byte[16];
        System.arraycopy(tagId, 0, this.tagId, 0, this.tagId.length);

        calendar.setTime(new Date(timestamp));
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        
        StringBuffer sb = new StringBuffer();
        
        if (day < 10) {
            sb.append('0');
        }
        sb.append(day);
        sb.append('/');
        if (month < 10) {
            sb.append('0');
        }
        sb.append(month);
        sb.append('/');
        sb.append(year);
        // Trims the four-digit year to two digits. Example: "05/03/2024" loses index 6 to give
        // "05/03/024", then the next line removes index 6 again to give "05/03/24".
        sb.deleteCharAt(sb.length() - 4);
        sb.delete(sb.length() - 3, sb.length() - 3 + 1);
        dateText = sb.toString();
        sb.setLength(0);

        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour);
        sb.append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        timeText = sb.toString();
        menuCommands = new Vector(3);
        // The status sprite is loaded once and shared by all rows; a load failure is ignored and
        // leaves icon null.
        if(icon == null){
            try {
                Image i = Image.createImage("/status.png");
                // The image is sliced into 32x32 frames; paint uses frames 0 to 2 for failed,
                // loaded and loading.
                icon = new Sprite(i,32,32);
                icon.setFrame(3);
                icon.setRefPixelPosition(0, 0);
                icon.setPosition(2,2);
            }
            catch (Exception e) {}
        }
        iconId = defaultIconId;
        this.kind = kind;
        menuCommands.addElement(drawCommand);
        menuCommands.addElement(gotoCommand);
    }

    /**
     * Resets the shared scroll so the new text starts at its left edge, and remeasures the shared
     * width from this label.
     */
    public final synchronized void setLabel(String label) {
        this.label = label;
        scrollOffset = 0;
        if (font != null) {
            labelPixelWidth = font.stringWidth(this.label);
        }
        if(canvas != null){
            canvas.repaint();
        }
        
    }

    /**
     * Expects label to be set, since it is both measured and drawn.
     */
    public final void paint(Graphics g, int w, int h) {
        g.setClip(0, 0, w, h);
        fontHeight = font.getHeight();

        if (labelPixelWidth == 0) {
            screenWidth = w;
        }
        // The QR thumbnail is rendered once as an h-by-h square and then reused; labelX follows
        // its width.
        if (type != 8 && thumb == null) { 
            this.thumb = renderThumb(this, h);
            this.labelX = thumb.getWidth() + 2;
        }
        else if (type==8) {
            // Status icon width plus two 2-pixel gaps.
            this.labelX = icon.getWidth()+2+2;
        }

        // Selected rows get a black background and others white; the text colour set below is the
        // opposite.
        g.setColor((selected ? 0x00000000 : 0x00FFFFFF));
        g.fillRect(0, 0, w, h);
        if(type != 8){
            if(this.iconId != 0){
                    int tw = thumb.getWidth();
                    int th = thumb.getHeight();
                    // With an icon, the QR is drawn underneath only when it exceeds 40 pixels each
                    // way; the icon is scaled to the QR size and centred over it.
                    if(tw > 40 && th > 40){
                        g.drawImage(thumb, 0, 0 ,  Graphics.TOP|Graphics.LEFT);
                    }
                    if(cachedIcon == null){
                        cachedIcon = BookmarkBrowser.instance.getThumbnail(
                            iconId);
                        if(cachedIcon != null){
                            cachedIcon = ImageScaler.scaleImage(
                                cachedIcon, tw, th);
                        }
                    }
                    if(cachedIcon != null){
                    g.drawImage(cachedIcon, thumb.getWidth() >> 1, 
                            thumb.getHeight()>>1,Graphics.VCENTER |
                            Graphics.HCENTER);
                    }
            }
            else{
               g.drawImage(thumb, 0, 0 ,  Graphics.TOP|Graphics.LEFT);
            }
    
           // Marker frame 0 goes in the bottom-left corner when LicenseKey.hasFlag accepts the
           // identifier.
           if(LicenseKey.hasFlag(this.tagId)){
                    BookmarkBrowser.markerSprite.setPosition(
                            0,h-BookmarkBrowser.markerSprite.getHeight());
                    BookmarkBrowser.markerSprite.setFrame(0);
                    BookmarkBrowser.markerSprite.paint(g);
                }
        }
        else{

            // Status frames are chosen in priority order: failed (0), then loaded (1), then
            // loading (2); with none of these bits set, nothing is drawn here.
            if(icon != null && (flags & FLAG_LOAD_FAILED) == 0){
                if ((flags & FLAG_FAILED) != 0) {
                    this.icon.setFrame(0);
                    this.icon.paint(g);
                }
                else if ((flags & FLAG_LOADED) != 0) {
                    this.icon.setFrame(1);
                    this.icon.paint(g);
                }
                else if ((flags & FLAG_LOADING) != 0) {
                    this.icon.setFrame(2);
                    this.icon.paint(g);
                }
            }
            else{
                // Otherwise the stored thumbnail, scaled to the sprite's size, is drawn centred in
                // the sprite's area.
                if(cachedIcon == null){
                    cachedIcon = BookmarkBrowser.instance.getThumbnail(
                        iconId);
                    if(cachedIcon != null){
                        cachedIcon = ImageScaler.scaleImage(
                            cachedIcon, icon.getWidth(), icon.getHeight());
                    }
                }
                if(cachedIcon != null){
                    g.drawImage(cachedIcon, icon.getWidth() >> 1, 
                            icon.getHeight()>>1,Graphics.VCENTER |
                            Graphics.HCENTER);
                }
            }
        }
        g.setColor((selected ? 0x00FFFFFF : 0x00000000));
        
        // A label wider than the space right of labelX is clipped to the first text line; only the
        // selected row shifts it left by scrollOffset.
        if (font.stringWidth(label) > w - labelX) {
            g.setClip(labelX, 2, w - labelX, fontHeight);
          
            g.drawString(label,(selected ? labelX - scrollOffset : labelX), 2,Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, w, h);
        }
        else {
            g.drawString(label, labelX, 2, Graphics.TOP|Graphics.LEFT);
        }

        // Second line: the date goes under the label, and the time is right-aligned 2 pixels from
        // the edge.
        g.drawString(dateText, labelX, 2 + fontHeight, Graphics.TOP|Graphics.LEFT);
        g.drawString(timeText, w - 2, 2 + fontHeight, Graphics.TOP|Graphics.RIGHT);
    }

    /**
     * Deselecting resets the shared scroll; either way, the shared width is remeasured from this
     * row's label before the canvas repaints.
     */
    public final synchronized void setSelected(boolean selected) {
        this.selected = selected;
        if (!selected) {
            scrollOffset = 0;
        }
        labelPixelWidth = font.stringWidth(label);
        canvas.repaint();
    }

    /**
     * Moves the label one pixel per call until it has moved its full width, then jumps to
     * -labelPixelWidth so the text re-enters from the right. Example: a width of 120 runs 0 to
     * 120, then -120, which draws the text at labelX+120. Does nothing when the label fits.
     */
    public final void scroll() {
        if (labelPixelWidth < screenWidth - labelX)return;
        scrollOffset = (scrollOffset < labelPixelWidth) ? scrollOffset + 1 :
            -labelPixelWidth;
        canvas.repaint();
    }

    /**
     * Merges the given bits. A call with LOADED clears LOADING and LOAD_FAILED, and a call without
     * FAILED clears FAILED; then the bits are ORed in. Example: flags 0x40 with setFlags(0x04)
     * gives 0x04, and setFlags(0x10) on 0x40 gives 0x50, which paint shows as failed. The repaint
     * is serviced at once.
     */
    public final synchronized void setFlags(int flags){
        if((flags & FLAG_LOADED) != 0){
            this.flags &= ~(FLAG_LOADING|FLAG_LOAD_FAILED);
        }
        if((flags & FLAG_FAILED) == 0){
            this.flags &= ~FLAG_FAILED;
        }
        this.flags |= flags;
        
        if(canvas != null){
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    /**
     * Layout: inHistory, bookmarked, UTF label, int flags, long timestamp, long modified, 16
     * identifier bytes, int iconId, byte kind; fromBytes reads the same order. Returns null if
     * writing throws, for example on a null label.
     */
    public static final byte [] toBytes(Tag t) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream(106);
            dos = new DataOutputStream(baos);
            dos.writeBoolean(t.inHistory);
            dos.writeBoolean(t.bookmarked);
            dos.writeUTF(t.label);
            dos.writeInt(t.flags);
            dos.writeLong(t.timestamp);
            dos.writeLong(t.modified);
            dos.write(t.tagId);
            dos.writeInt(t.iconId);
            dos.writeByte(t.kind);
            return baos.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try {
                if (dos != null) {
                    dos.flush();
                    dos.close();
                }
            }
            catch (Exception e) {}
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            }
            catch (Exception e) {}
        }

    }

    /**
     * On first use, computes defaultIconId as the CRC-32 of the bundled logo and writes the logo
     * to the thumbs store when no record with that id exists; failures there are only logged.
     */
    public final static Tag fromBytes (byte [] buf, int slot) throws IOException {
        if(defaultIconId == 0){
            try{
                byte [] bytes =AppStorage.readResource("/logo.png");
           defaultIconId =  AppStorage.crc32(bytes );
           
            if(BookmarkBrowser.findRecordId("thumbs",defaultIconId)==-1){
                AppStorage.writeRecord(
                        "thumbs", -1,bytes);
            }
           
            
            }
            catch (Exception err) {
                System.err.println("Problem loading default");
            }
        }
            DataInputStream dis = null;
            Tag t = null;
            boolean inHistory, bookmarked;
            String label;
            int flags;
            long timestamp, modified;
            byte [] tagId;
            byte kind = 0;
            int iconId = 0;
            try {
                dis = new DataInputStream(new ByteArrayInputStream(buf));
                inHistory = dis.readBoolean();
                bookmarked = dis.readBoolean();
                label = dis.readUTF();
                flags = dis.readInt();
                timestamp = dis.readLong();
                modified = dis.readLong();
                tagId = new byte[16];
                dis.read(tagId, 0, tagId.length);
                // iconId and kind are read in separate guards, so a record that ends right after
                // the identifier still loads with 0 for both.
                try{
                    iconId = dis.readInt();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    kind = dis.readByte();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // setLabel and setFlags also reset shared scroll state and repaint the canvas, as
                // for any row.
                t = new Tag(tagId, timestamp, slot, kind);
                t.setLabel(label);
                t.setFlags(flags);
                t.bookmarked = bookmarked;
                t.inHistory = inHistory;
                t.modified = modified;
                t.iconId = iconId;
            }
            finally {
                try{
                    if(dis != null)dis.close();
                }
                catch (Exception e) {}
            }

            // Records without an icon fall back to the default logo.
            if(t.iconId == 0){
                t.iconId = defaultIconId;
            }
            return t;
    }

    /**
     * Builds an entry for another list: same identifier, icon and state, but a fresh timestamp,
     * slot -1, kind set to listType and a generated name; type and cachedIcon keep their defaults.
     */
    public final Tag duplicate(byte listType)  {
        Tag t = new Tag(tagId, System.currentTimeMillis(), -1, listType);

        t.setLabel(BookmarkBrowser.instance.generateName(t.tagId, listType));
        t.iconId = iconId;
        t.flags = flags;
        t.bookmarked = bookmarked;
        t.inHistory = inHistory;
        t.modified = modified;
        return t;
    }

    /**
     * Equal when timestamp, slot and identifier bytes all match; label and flags are ignored.
     */
    public final boolean equals(Object thatObject) {
        Tag thatTag; 
        if (!(thatObject instanceof Tag)) {
            return false;
        }
        thatTag = (Tag)thatObject;
        if ( (thatTag.timestamp == this.timestamp) &&
            (thatTag.slot == this.slot) &&
            (matchesId(thatTag.tagId)))
        {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Byte-by-byte comparison; arrays of different length never match.
     */
    public final boolean matchesId(byte [] otherCode) {
        if (tagId.length != otherCode.length) {
            return false;
        }
        for(int i=0; i < tagId.length; i++) {
            if (tagId[i] != otherCode[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders the identifier's QR code into a square of thumbSize pixels.
     */
    public static final Image renderThumb(Tag t, int thumbSize) {
        Dimension origin = new Dimension(0,0);
        Dimension target = new Dimension(thumbSize, thumbSize);
        return QrRenderer.render(t.tagId, origin, target).image;
    }

    /**
     * The label followed by the identifier as 32 lowercase hex digits.
     */
    public final String toString() {
        return label + " " + toHex(tagId);
    }

    private static String toHex(byte [] b) {
        StringBuffer sb = new StringBuffer();

        for (int i=0; i < b.length; i++) {
            // Shifts the sign-extended byte and masks it to the high nibble; for example, byte
            // 0xAB gives 'a' then 'b'.
            sb.append(hexDigit((b[i] >>> 4) & 0xf));
            sb.append(hexDigit(b[i] & 0xf));
        }
        return sb.toString();
    }

    private static char hexDigit(int i) {
        if (i >=0 && i <= 9) {
            return (char) ('0' + i);
        }
        else {
            return (char)('a' + (i - 10));
        }
    }

    /**
     * Clearing the cache makes the next paint fetch and scale the new thumbnail.
     */
    public final void setIconIndex(int index){
        this.iconId = index;
        cachedIcon = null;
    }
}
