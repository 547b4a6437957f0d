/*
 * Form where the user types a code and a PIN and sees a live QR preview of the identifier they
 * produce. On each tick, onTick compares the fields' combined text at most every 500 ms and, when
 * it changes, calls updateFromInput. updateFromInput builds the identifier through LicenseKey,
 * renders its QR via drawPreview, adjusts the PIN field's input constraints, and adds or removes
 * the go, save and scan commands. commandAction then acts on the latest identifier: opening it
 * online, handing a new Tag to the save form, scanning it into list 8, or resetting screens.
 */
package unnamed;

import com.ixbemex.MobileAccessor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

public final class TagEditForm extends Form
    implements CommandListener, TimeListener {

    private final MobileAccessor accessor;

    private final TextField codeField;

    private final TextField pinField;

    private final ImageItem preview;

    private Image buffer;
    
    private Graphics bufferGraphics;
    
    private byte [] code;

    private final Command saveCommand = new Command(
            AppStorage.getString("save_command_uiq"), Command.OK, 3);

    private final Command gotoCommand = new Command(
            AppStorage.getString("goto_command_short"), Command.OK, 2);

    public Command backCommand;

    private final Dimension screenSize;

    private final int previewSize;

    private final Dimension origin;

    private final Dimension target;

    private Image placeholder;
    
    private boolean codeValid;

    private boolean hasPreview;

    private long lastUpdate = 0;

    /**
     * Shared marker sprite, drawn on the preview to show whether the identifier passes
     * LicenseKey.hasFlag.
     */
    private Sprite sprite = BookmarkBrowser.markerSprite;

    /**
     * Code and PIN text joined at the last update; onTick skips work while it is unchanged.
     */
    private String lastInput;
    
  
    private final byte [] config;

    private final String platform;

    /**
     * Set when the save form opens, so the next tick refreshes even with unchanged input and
     * re-checks whether the save command should stay.
     */
    private boolean saving;

    public TagEditForm(MobileAccessor accessor) {
        super(null);
        sprite.setVisible(false);
        config = accessor.getSettings();
        this.accessor = accessor;
        screenSize = accessor.getInstance().getScreenSize();
        
        // Side of the square preview, leaving 60 pixels of height for the fields; for example, a
        // 240x320 screen gives 240.
        previewSize = Math.min(screenSize.width, screenSize.height - 60);
        // The code field holds at most 12 characters.
        codeField = new TextField(null,null, 12,TextField.NON_PREDICTIVE);
        codeField.setLayout(Item.LAYOUT_CENTER | 
                Item.LAYOUT_NEWLINE_AFTER |
                Item.LAYOUT_SHRINK );
        preview = new ImageItem(null,null,ImageItem.LAYOUT_CENTER,null);
        preview.setLayout(Item.LAYOUT_CENTER | 
                Item.LAYOUT_NEWLINE_AFTER );

        origin = new Dimension();
        target = new Dimension(previewSize, previewSize);
        // QR of blank data, shown while no valid identifier exists.
        placeholder = QrRenderer.render(QrRenderer.blankData, 
                origin, target).image;
        platform = System.getProperty("microedition.platform").toLowerCase();
        // The platform prefix picks the PIN field's first input mode; updateFromInput may change
        // it later.
        if (platform.startsWith("sonye")) {
            pinField = new TextField(null, null, 25, TextField.PHONENUMBER);
        }
        else{
            pinField = new TextField(null, null, 25, TextField.ANY);
        }
        pinField.setLayout(Item.LAYOUT_CENTER | 
                Item.LAYOUT_NEWLINE_AFTER |
                Item.LAYOUT_SHRINK );
        pinField.setInitialInputMode("IS_LATIN_DIGITS");
        drawPreview(placeholder);
        append(codeField);
     
        append(preview);
        append(pinField);
        setCommandListener(this);
    }

    /**
     * Every command except back derives mode from the identifier's license type (3 for type 2,
     * otherwise 4); it becomes the Tag kind and the request mode.
     */
    public final void commandAction(Command c, Displayable d) {
        byte mode = (byte) 0;
        if( c != backCommand)mode = LicenseKey.getLicenseType(code)==2?(byte)3:(byte)4;
        
        if (c == gotoCommand) {
                
                try {
                    
                    // Records the visit in list 5 before opening the request; an
                    // IllegalArgumentException shows an error alert for 2.5 seconds.
                    BookmarkBrowser.addEntry(
                            code,(byte)5,mode);
                    accessor.openWebRequest(code, mode);
                }
                catch (IllegalArgumentException iae) {
                    Alert a = 
                        new Alert("Error","Invalid code", null,AlertType.ERROR);
                    a.setTimeout(2500);
                    accessor.getInstance().showAlert(a);
                }
            return;
        }
        if (c == saveCommand) {
            // Shows list 6, then opens a naming form for a new unsaved Tag of type 6; the form's
            // commands go to that browser.
            BookmarkBrowser browser = BookmarkBrowser.show(
                    (byte)6, accessor);
            Tag newTag = new Tag(code, System.currentTimeMillis(),-1,mode);
            newTag.setLabel(BookmarkBrowser.instance.generateName(
                    newTag.tagId, (byte)6));
            newTag.type =(byte) 6;
            InsertTextForm form = new InsertTextForm(newTag);
            form.setCommandListener(browser);
            // Forces the next tick to refresh after returning from the form.
            saving = true;
            accessor.getInstance().setScreen(form);
            return;
        }
        if(c == backCommand){
            accessor.getInstance().resetScreens();
            return;
        }
        // Reuses the list-8 entry for this identifier when one exists, otherwise makes a new
        // unsaved Tag, then loads its data and confirms with a one-second alert.
        if(c == BookmarkBrowser.scanCommand){
        
            Tag tag = null;
            if ((tag = BookmarkBrowser.findEntry(code,
                    (byte)8)) ==null)
            {
                tag =  new Tag(code, System.currentTimeMillis(),-1,mode);
            }
            BookmarkBrowser.instance.loadData(tag.tagId);
            Alert scannedAlert = new Alert(AppStorage.getString("code_scanned"));
            scannedAlert.setTimeout(1000);
            scannedAlert.setType(AlertType.INFO);
            accessor.getInstance().showAlert(scannedAlert);
            return;
        }
        // Commands not handled here go to the accessor's instance.
        accessor.getInstance().commandAction(c, d);
    }
    
    /**
     * Paints into one off-screen buffer, created on the first call at screen width by previewSize
     * and reused after that; the clip of its fresh Graphics spans the whole buffer.
     */
    private final void drawPreview(Image image){
        if(buffer==null) {
            buffer = Image.createImage(
                    screenSize.width,previewSize); 
            bufferGraphics = buffer.getGraphics();
        }
        int h = bufferGraphics.getClipHeight();
        int w = bufferGraphics.getClipWidth();
        bufferGraphics.setColor(0x00FFFFFF);
        
        bufferGraphics.fillRect(0,0, w, h);
        BookmarkBrowser.instance.getThumbnail(
                Tag.defaultIconId);
        // The QR is centred horizontally at the top of the buffer.
        if(image != null) bufferGraphics.drawImage(image, w>>1, 0, 
            Graphics.HCENTER | 
            Graphics.TOP);
        if(sprite != null){
            sprite.setVisible(this.hasPreview);
            sprite.setPosition(5, h-15);
            // Frame 0 marks a valid identifier and frame 1 an invalid one; the sprite is hidden
            // without a preview.
            sprite.setFrame(codeValid?0:1);
            sprite.paint(bufferGraphics);
        }
        preview.setImage(buffer);
    }
    
    public final void updateFromInput(){
        String code = codeField.getString();
        String pin = pinField.getString();
        // An empty PIN is treated as "0"; both inputs are upper-cased before LicenseKey builds the
        // identifier.
        if(pin.length()== 0)pin = "0";
        try {
            this.code = LicenseKey.buildLicenseString(code.toUpperCase(), pin.toUpperCase());
            // A null identifier goes down the same failure path as an exception.
            if(this.code==null)throw new Exception();
            codeValid = LicenseKey.hasFlag(this.code);
            
            // A 17-byte result drops its first byte, leaving the 16 bytes Tag expects.
            if(this.code.length == 17){
                byte [] codeCopy = new byte[16];
                System.arraycopy(this.code, 1, codeCopy, 0, codeCopy.length);
                this.code = codeCopy;
            }
            Image tagImage = QrRenderer.render(this.code,origin,target).image;
            hasPreview=true;
            drawPreview(tagImage);
           
        }
        catch (Exception e) {
            // On failure, the actions are withdrawn and the placeholder QR returns.
            codeValid = hasPreview=false;
            removeCommand(gotoCommand);
            removeCommand(saveCommand);
            removeCommand(BookmarkBrowser.scanCommand);
            drawPreview(this.placeholder);
        }
        try{
            int len = pin.length();
            // With a 4-character code, the PIN field stays a phone-number field on platforms
            // starting with "sonye"; elsewhere it is numeric while shorter than 8 characters, free
            // text once longer than 8, and unchanged at exactly 8. Other code lengths allow any
            // text.
            if(code.length()==4){
                if(platform.startsWith("sonye")){
                    pinField.setConstraints(TextField.PHONENUMBER);
                }
                else{
                    if(len > 8){
                    
                        pinField.setConstraints(TextField.ANY);
                    }
                    else{
                        if(len < 8)
                            pinField.setConstraints(TextField.NUMERIC);
                    }
                }
            }
            else{
                    pinField.setConstraints(TextField.ANY);
            }
        
        } catch(NullPointerException reused){}
        if(sprite != null) sprite.setVisible(hasPreview);
        if(!hasPreview)return;
        // Scanning is offered only when config[1] is 0.
        if(config[1] == 0)addCommand(BookmarkBrowser.scanCommand);
        addCommand(gotoCommand);
        
        try {
            // Saving is offered only when list 6 has no entry for this identifier.
            if(BookmarkBrowser.findEntry(this.code, (byte)6) == null){
                addCommand(saveCommand);
            }
            else{
                removeCommand(saveCommand);
            }
        }
        catch (Exception e) {
        }
        
    }
    
    /**
     * Throttles work to one check per 500 ms; lastUpdate moves only when an update actually runs.
     */
    public final void onTick(long now) {
        if ((now-lastUpdate) < 500 ){
            return;
        }
        String code = codeField.getString();
        String pin = pinField.getString();
        String newInput = new StringBuffer(code).append(pin).toString();
        if(newInput.equals(lastInput) && !saving)return;
        if(saving)saving = false;
        lastInput = newInput;
        updateFromInput();
        lastUpdate = now;
    }
}
