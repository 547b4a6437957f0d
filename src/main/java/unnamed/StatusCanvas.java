/*
 * A status canvas whose look and commands are driven by a byte state code set through setState. -2
 * is used while renderFeedback copies an image in, -1 while showFrames plays image frames, 0 and 1
 * show a result, and 2 and 3 show a waiting sprite. paint draws the feedback image and sprite,
 * then a bottom bar chosen by settings[1]: scan counters from BookmarkBrowser when 0, otherwise
 * the caption and code label. showFrames waits on the canvas monitor between frames, and
 * keyPressed's notifyAll ends that wait early. commandAction handles closing, following or saving
 * the current code, and onTick auto-closes the screen after a timeout until some command has been
 * handled.
 */
package unnamed;

import com.ixbemex.MobileAccessor;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Drawing canvas for displaying info and status messages.
 */
public final class StatusCanvas extends Canvas implements CommandListener, TimeListener {
    /**
     * Commands on the status screen.
     */
    private final Command       gotoCommand = new Command(AppStorage.getString("goto_command_short"), Command.OK, 1),
                                cancelCommand = new Command(AppStorage.getString("cancel"), Command.BACK, 1);
    /**
     * screen dimensions
     */
    private final int           screenWidth, screenHeight;
    
    /**
     * Status code of the currently displayed data.
     */
    private byte                stateCode;
      
    /**
     * Feedback info and progress images.
     */
    private Image               feedbackImage;
    /**
     * Drawing context of feedbackImage; renderFeedback creates the two together, and clearDisplay
     * uses it to whiten the image.
     */
    private Graphics            feedbackGraphics;
    
    /**
     * font for drawing non-image text data
     */
    private final Font          font;
    
    /**
     * Status image animation sprite.
     */
    public Sprite               statusSprite;
    
    /**
     * help label text strings
     */
    private String              waitText = AppStorage.getString("wait"),
                                noCodeText = AppStorage.getString("nocode"),
                                codeText,
                                messageText;

    /**
     * width of the code label and height of a text line
     */
    private int                 codeWidth, lineHeight;
    
    /**
     *  Last time screen has been displayed.
     */
    private long                shownTime = 0;
    
    /**
     * flag if a command action has been performed once
     */
    private boolean             commandHandled;
    
    /**
     * The currently processed symbol
     */
    private ScratchBuffer       currentCode;
    
    /**
     * Dimensions are captured once at construction and used for all later layout.
     */
    public StatusCanvas() {
        screenWidth = getWidth();
        screenHeight = getHeight();
              
        // init animation sprite
        try {
            // The sheet is cut into 32x32 frames and placed at the top right with a 3-pixel
            // margin, e.g. x = 176 - 35 = 141 on a 176-wide screen. If loading fails, statusSprite
            // stays null.
            final Image spriteImage = Image.createImage("/status.png");
            statusSprite = new Sprite(spriteImage, 32, 32);
            statusSprite.setFrame(1);
            statusSprite.setRefPixelPosition(0, 0);
            statusSprite.setPosition(screenWidth - (statusSprite.getWidth() + 3), 3);
            statusSprite.setVisible(false);
        } catch(final Exception ex) {
        }
        
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
    }
    
    /**
     * The canvas is always cleared to white first. States -2 to 3 draw the centred image and the
     * sprite, then fall through to the bottom bar.
     */
    public final void paint(final Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(font);
        switch(stateCode) {
            case -2:
            case 0:
            case 1:
            case 2:
            case 3:
                if(feedbackImage != null)
                    g.drawImage(feedbackImage, screenWidth >> 1, screenHeight >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                statusSprite.paint(g);
                break;

            case -1:
                if(feedbackImage != null)
                    g.drawImage(feedbackImage, screenWidth >> 1, screenHeight >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                g.setColor(0);
                g.drawString(new StringBuffer("® ").append(AppStorage.getString("rightsReserved")).toString(),
                        screenWidth >> 1, screenHeight - (screenHeight >> 4),
                        Graphics.BASELINE | Graphics.HCENTER);
                return;
        }
        
        // In this mode the bar shows "offset/index" at the left and the last name at the right.
        // With no last name the bar is left empty.
        if(MobileAccessor.instance.settings[1] == 0) {
            g.setColor(0xB1CFF3);
            g.fillRect(0, screenHeight - (lineHeight + 6), getWidth(), lineHeight + 6);
            g.setColor(0x04264F);
            
            if(BookmarkBrowser.lastName == null)
                return;
            
            g.drawString(new StringBuffer().append(BookmarkBrowser.scanOffset).append('/')
                    .append(BookmarkBrowser.scanIndex).toString(),
                    3, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString(BookmarkBrowser.lastName, screenWidth - 3, screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
        	// the worker thread may clear the caption while it is drawn
        	final String message = messageText;
        	// Without a caption nothing more is drawn, not even the code label.
        	if(message == null)
        		return;
        	
        	// The label box is centred and codeWidth wide, which is the text width plus 6 set in
        	// setState.
        	if(codeText != null) {
        		g.setColor(0xB1CFF3);
        		g.fillRect((getWidth() >> 1) - (codeWidth >> 1), screenHeight - (lineHeight + 6),
        				codeWidth + 2, lineHeight + 6);
        		g.setColor(0x04264F);
        		g.drawString(codeText, screenWidth >> 1, screenHeight - 3,
        				Graphics.BOTTOM | Graphics.HCENTER);
        	}
        	
        	// The caption sits at the top on a white box padded 2 pixels on each side.
        	final int textWidth = font.stringWidth(message);
        	g.setColor(0xFFFFFF);
        	g.fillRect((screenWidth >> 1) - (textWidth >> 1) - 2, 2, textWidth + 4, lineHeight + 2);
        	g.setColor(0x04264F);
        	g.drawString(message, screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
        }
    }
 
    public final void showNotify() {
        // Resetting the time here makes onTick's timeouts count from when the canvas becomes
        // visible.
        shownTime = System.currentTimeMillis();
        super.showNotify();
    }
    
    /**
     * Render a list of frames to the canvas
     * @param frames image resource path or array of paths
     */
    public final synchronized void showFrames(final Object frames, final int duration) {
        // State -1 hides the sprite. The canvas is put on screen, and each frame is loaded,
        // repainted and held for up to duration ms. Frames that fail to load are skipped. An
        // argument that is neither String nor String[] shows nothing, but the screen is still set
        // and then released at the end.
        setState((byte) -1, null);
        MobileAccessor.instance.setScreen(this);
        if(frames instanceof String[]) {
            final String[] imageList = (String[]) frames;
            for (int i = 0; i < imageList.length; i++) {
                try {
                    feedbackImage = Image.createImage(imageList[i]);
                    repaint();
                    try {
                    	// wait releases the monitor, so keyPressed can enter its synchronized
                    	// block and notify to advance early.
                    	wait(duration);
                    }
                    catch(final InterruptedException ex) {}
                } catch (final IOException ex) {
                }
            }
        }
        else if(frames instanceof String) {
            try {
	            feedbackImage = Image.createImage((String) frames);
	            repaint();
	            try {
	            	wait(duration);
	            }
	            catch(final InterruptedException ex) {}
            } catch (final IOException ex) {
            }
        }
        MobileAccessor.instance.setScreen(null);
    }
    
    /**
     * Draws image data from an image buffer as feedback on the status screen.
     * @param image Image/Pixel buffer.
     */
    public final synchronized void renderFeedback(final ImageBuffer image) {
        // Switches to state -2, which shows the sprite, the shared cancel command and the wait
        // caption.
        setState((byte) -2, null);
        
        // init buffers if neceassary
        if(feedbackImage == null || feedbackImage.getWidth() != image.minSide || feedbackImage.getHeight() != image.minSide) {
            feedbackImage = Image.createImage(image.width, image.height);
            feedbackGraphics = feedbackImage.getGraphics();
        }
        
        // clear screen
        feedbackGraphics.setClip(0, 0, feedbackImage.getWidth(), feedbackImage.getHeight());
        feedbackGraphics.setColor(0xFFFFFF);
        feedbackGraphics.fillRect(0, 0, feedbackGraphics.getClipWidth(), feedbackGraphics.getClipHeight());
              
        // The pixels are copied in 10 bands of height/10 rows, with a repaint after each so the
        // picture appears progressively. For a height of 245, each band is 24 rows and the last 5
        // rows stay white.
        final int chunks = image.height / 10;
        final int[] chunkPixels = new int[chunks * image.width];
        
        try {
            for(int chunk = 0; chunk < 10; chunk++) {
                image.getPixels(chunkPixels, 0, (chunk * chunks), image.width, chunks);
                feedbackGraphics.drawRGB(chunkPixels, 0, image.width, 0, 0 + (chunk * chunks), image.width, chunks, true);
                repaint();
            }
        } catch(final Exception ex) {
            // Any failure during the copy is logged to standard error and the partial image is
            // kept.
            System.err.println("ShowFeedback");
            ex.printStackTrace();
        }
    }
    
    /**
     * Set the state of the screen.
     *
     * @param state State flag.
     * @param feedback State feedback (only used with state 1).
     */
    public final void setState(final byte state, final Object feedback) {
        // Setting the current state again is ignored, so a second setState(1, code) with a new
        // code does not replace currentCode.
        if(state == stateCode)
            return;
        stateCode = state;
        shownTime = System.currentTimeMillis();
        
        // Back and save are removed on every transition; the cancel commands are swapped only in
        // states 0 and 1.
        removeCommand(MobileAccessor.backCommand);
        removeCommand(Tag.saveCommand);
        
        switch(stateCode) {
            case -2:
                // Clear the previous screen.
                codeText = null;
                addCommand(MobileAccessor.cancelCommand);
                statusSprite.setVisible(true);
                statusSprite.setFrame(3);
                setMessage(waitText);
                break;
                
            case -1:
                if(statusSprite != null)
                    statusSprite.setVisible(false);
                break;
                
            case 0:
                // With settings[1] 0, state 0 only clears the caption. Otherwise the shared cancel
                // is replaced by this canvas's own cancel and the no-code caption is shown.
                if(MobileAccessor.instance.settings[1] == 0) {
                    setMessage(null);
                    break;
                }
                removeCommand(MobileAccessor.cancelCommand);
                addCommand(cancelCommand);
                setMessage(noCodeText);
                if(statusSprite != null)
                    statusSprite.setFrame(0);
                break;
                
            case 1:
                // feedback must be a ScratchBuffer here. For type 0, save is offered only when
                // BookmarkBrowser finds no matching entry of kind 6, and the label reads secure or
                // standard by LicenseKey.hasFlag. Other types keep whatever codeText was set
                // before.
                if(MobileAccessor.instance.settings[1] == 0) {
                    setMessage(null);
                    break;
                }
                removeCommand(MobileAccessor.cancelCommand);
                addCommand(MobileAccessor.backCommand);
                currentCode = (ScratchBuffer) feedback;
                switch(currentCode.type) {
                    case 0:
                        if(BookmarkBrowser.findEntry(currentCode.data, (byte) 6) == null)
                            addCommand(Tag.saveCommand);
                        codeText = AppStorage.getString(LicenseKey.hasFlag(currentCode.data) ? "secure_code"
                                : "standard_code");
                        codeWidth = font.stringWidth(codeText) + 6;
                    break;
                }
                
                // Goto is offered for every code type.
                addCommand(gotoCommand);
                if(statusSprite != null)
                    statusSprite.setFrame(1);
                setMessage(AppStorage.getString("goto_command"));
                break;

            case 3:
                if(statusSprite != null) {
                    statusSprite.setFrame(3);
                    statusSprite.setVisible(true);
                }
                addCommand(MobileAccessor.cancelCommand);
                break;
                
            case 2:
                if(statusSprite != null)
                    statusSprite.setFrame(2);
                setMessage(waitText);
                break;
        }
        setCommandListener(this);
        repaint();
        serviceRepaints();
    }
    
    /**
     * sets a caption string
     */
    private final void setMessage(final String text) {
		// A null text, or a font not yet set, clears the caption; paint then draws no caption.
		if(text == null || font == null) {
			messageText = null;
		} else {
			messageText = text;
		}
	}
    
    public final void keyPressed(final int keyCode) {
        // getGameAction can throw for a key code it does not know; gameCode then stays 0.
        int gameCode = 0;
        try {
            gameCode = getGameAction(keyCode);
        } catch(final Exception ex) {
            //ignore
        }

        switch(stateCode) {
            // In state 0 any key closes the screen as back. In state 1, '5' or FIRE follows the
            // code and '7' saves it; the two checks are independent.
            case 0:
                commandAction(MobileAccessor.backCommand, this);
                break;
            case 1:
                if(keyCode == '5' || gameCode == Canvas.FIRE)
                    commandAction(gotoCommand, this);
                if(keyCode == '7')
                    commandAction(Tag.saveCommand, this);
                break;
        }
        
        // wake up a waiting frame animation
        synchronized(this) {
        	notifyAll();
		}
        super.keyPressed(keyCode);
    }
    
    /**
     * handles key and touch commands
     * @param command executed command
     * @param displayable currently active screen
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Once set, onTick stops auto-closing the screen; nothing in this class clears it again.
        commandHandled = true;
        
        // Commands from the label-entry form are handled here. Save copies the text into the tag
        // label, stores it with kind 6, removes save from this canvas and pops the stack; any
        // other command just closes the form.
        if(displayable instanceof InsertTextForm) {
            
            if(command == Tag.saveCommand) {
                Alert alert = null;
                try {
                    final InsertTextForm form = (InsertTextForm) displayable;
                    form.owner.setLabel(form.textField.getString());
                    
                    BookmarkBrowser.saveEntry(form.owner, (byte) 6);
                    removeCommand(Tag.saveCommand);
                    MobileAccessor.instance.screenStack.pop();
                    
                    alert = new Alert(AppStorage.getString("saved"));
                    alert.setType(AlertType.INFO);
                    alert.setTimeout(1000);
                } catch(final IllegalStateException ex) {
                    // An IllegalStateException from the save shows its message for 2.5 seconds
                    // instead of the 1-second confirmation.
                    alert = new Alert(ex.getMessage());
                    alert.setTimeout(2500);
                    alert.setType(AlertType.ALARM);
                }
                MobileAccessor.instance.showAlert(alert);
            }
            else {
                MobileAccessor.instance.setScreen(null);
            }
            return;
        }
        
        // Any close command closes the screen and resets the display. The shared cancel also
        // cancels the camera screen's processor when one is set.
        if(command == MobileAccessor.backCommand || command == MobileAccessor.cancelCommand || command == Alert.DISMISS_COMMAND
        		|| command == cancelCommand) {
            removeCommand(command);
            if(command == MobileAccessor.cancelCommand && MobileAccessor.instance.cameraScreen.processor != null)
                MobileAccessor.instance.cameraScreen.processor.cancel();
            MobileAccessor.instance.setScreen(null);
            clearDisplay();
            removeCommand(gotoCommand);
        }
        else if(command == gotoCommand && stateCode == 1 && MobileAccessor.instance.settings[1] == 1) {
            removeCommand(Tag.saveCommand);
            removeCommand(MobileAccessor.backCommand);
            clearDisplay();

            // A type 0 code is first recorded as an entry with kinds 5 and 2. An
            // IllegalStateException there is ignored so the code is still opened.
            if(currentCode.type == 0)
                try {
                    BookmarkBrowser.addEntry(currentCode.data, (byte) 5,
                            (byte) 2);
                } catch(final IllegalStateException ex) {
                    // ignore
                }

            // Codes of other types are treated as text, decoded with the platform default
            // encoding, handed to the platform and followed by application exit. Any failure shows
            // a persistent error alert offering exit.
            if(currentCode.type != 0 && currentCode.type != 1) {
                try {
                    MobileAccessor.instance.platformRequest(new String(currentCode.data, 0, currentCode.dataLength));
                    MobileAccessor.instance.destroyApp(true);
                } catch(final Exception e) {
                    // show a security error
                    final Alert alert = new Alert(AppStorage.getString("failure_notPermitted"), AppStorage.getString("web_security_failure"), null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    alert.addCommand(MobileAccessor.exitCommand);
                    alert.setCommandListener(MobileAccessor.instance);
                    Display.getDisplay(MobileAccessor.instance).setCurrent(alert);
                }
            }
            else {
                // For types 0 and 1, only the first dataLength bytes are copied, so the request
                // gets exactly the code payload.
                final byte[] data = new byte[currentCode.dataLength];
                System.arraycopy(currentCode.data, 0, data, 0, data.length);
                MobileAccessor.instance.openWebRequest(data, (byte) 2);
            }
        }
        else if(command == Tag.saveCommand && stateCode == 1) {
            // Save builds a tag stamped with the current time and a generated name, then opens the
            // entry form with this canvas as its listener, so its commands return to the branch
            // above.
            final Tag tag = new Tag(currentCode.data, System.currentTimeMillis(), -1, (byte) 2);
            tag.setLabel(BookmarkBrowser.instance.generateName(currentCode.data, (byte) 6));
            final InsertTextForm insertForm = new InsertTextForm(tag);
            insertForm.setCommandListener(this);
            MobileAccessor.instance.setScreen(insertForm);
        } else {
    		// Commands this canvas does not own are passed to the accessor.
    		MobileAccessor.instance.commandAction(command, displayable);
    	}
        repaint();
    }
    
    /**
     * Resets status screen members.
     */
    private final void clearDisplay() {
        // Hides the sprite, whitens the feedback image within its current clip and clears the
        // caption; codeText is left as is.
        if(statusSprite != null)
            statusSprite.setVisible(false);
        if(feedbackImage != null && feedbackGraphics != null) {
            feedbackGraphics.setColor(0xFFFFFF);
            feedbackGraphics.fillRect(0, 0, feedbackGraphics.getClipWidth(), feedbackGraphics.getClipHeight());
        }
        setMessage(null);
    }
    
    public final void onTick(final long timestamp) {
        if(commandHandled)
            return;

        if(MobileAccessor.instance.settings[1] == 0) {
            // With settings[1] 0, states 0 and 1 close 1.5 seconds after showing, e.g. shown at
            // 10000 and ticked at 11600. Otherwise only state 0 closes, after 5 seconds. Both
            // require the canvas to be visible.
            if((timestamp - shownTime) > 1500L && (stateCode == 1 || stateCode == 0) && isShown())
                MobileAccessor.instance.setScreen(null);
        }
        // reset screen after 5 seconds
        else if(stateCode == 0 && (timestamp - shownTime) > 5000L && isShown())
            MobileAccessor.instance.setScreen(null);
    }
}
