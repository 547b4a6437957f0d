/*
 * A single form that rebuilds its items and commands to show one of several screens: settings, a
 * four-step help sequence, about and terms. showScreen clears the form, calls the build method for
 * the requested state, adds save or back when the accessor's screen stack is not empty, then
 * records the state and registers itself as listener. commandAction dispatches on the recorded
 * state, so the same command object can mean different things on different screens. The build
 * methods fill the choice-group fields and legalUrl that the handlers later read, so a screen must
 * be built before its commands are handled.
 */
package unnamed;

import com.ixbemex.MobileAccessor;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Main options form
 * 
 */
public final class MainMenuForm extends Form implements CommandListener, ItemCommandListener {

    /**
     * possible screen states
     */
    public final static int     STATE_LAYOUT_SETTINGS   = 1,
                                STATE_LAYOUT_TERMS      = 3,
                                STATE_LAYOUT_ABOUT      = 4,
                                STATE_CLOSE             = 10,
                                STATE_LAYOUT_HELP       = 12,
                                STATE_FINISH_HELP       = 13,
                                STATE_HELP_1            = 2,
                                STATE_HELP_2            = 11;
    
    /**
     * flag enabling the server and encryption choices on the settings screen
     */
    public static boolean advancedMode = false;
    
    /**
     * current screen state code
     */
    private int screenState = -10;
    
    /**
     * Commands used on various screens
     */
    private Command             nextCommand;
    
    /**
     * save settings command
     */
    private final Command       saveCommand = new Command(AppStorage.getString("save_command_uiq"), Command.HELP, 1);
    
    /**
     * opens the online help
     */
    private final Command       helpOnlineCommand = new Command(AppStorage.getString("help_online_command"), Command.HELP, 2);
    
    /**
     * about and terms screen commands
     */
    private Command             gotoCommand, acceptCommand, declineCommand;
    
    /**
     * current license agreement URL
     */
    private String              legalUrl;
    
    /**
     * reference to application manager
     */
    private final MobileAccessor accessor = MobileAccessor.instance;

    /**
     * settings screen ui element
     */
    private ChoiceGroup fetchChoice, audioChoice, scanChoice, encryptionChoice, serverChoice;

    /**
     * request data sent by the help online command
     */
    private static final byte[] helpTagId = {  
        (byte) 0x81,
        0x01,
        (byte) 0xE9,
        ((byte) '+'),
        ((byte) ' '),
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * builds an empty form
     */
    public MainMenuForm() {
        // The title starts empty because each build method sets its own title when a screen is
        // shown.
        super("");
    }
    
    /**
     * Asking for the state already shown returns at once without rebuilding. screenState starts at
     * -10, which matches no constant, so the first call always builds a screen.
     */
    public final void showScreen(final int state) {
        if(state == screenState)
            return;
        // The title is cleared first so a state with no build case, such as STATE_CLOSE, is not
        // left showing the previous title.
        setTitle(null);
        // Any exception while removing commands is swallowed so the new screen is still built.
        try {
            deleteAll();
            removeCommand(saveCommand);
            removeCommand(helpOnlineCommand);
            
            removeCommand(MobileAccessor.backCommand);
            removeCommand(MobileAccessor.cancelCommand);
            
            removeCommand(nextCommand);
            // gotoCommand is dropped after removal; about and terms each create a fresh one, and
            // commandAction compares by reference against the current instance.
            if(gotoCommand != null) {
                removeCommand(gotoCommand);
                gotoCommand = null;
            }
        } catch (final Exception ex) {
        }
        // A state with no case here, such as STATE_CLOSE, leaves the form empty apart from the
        // commands added below.
        switch (state) {
            case STATE_LAYOUT_SETTINGS:
                buildOptions();
                break;
                
            case STATE_HELP_1:
            case STATE_HELP_2:
            case STATE_LAYOUT_HELP:
            case STATE_FINISH_HELP:
                buildHelp(state);
                break;
                
            case STATE_LAYOUT_TERMS:
                buildTerms();
                break;
                
            case STATE_LAYOUT_ABOUT:
                buildAbout();
                break;
        }
        
        // Save or back is added only when the screen stack holds an entry. Settings gets save and
        // every other screen gets the shared back command.
        if(!MobileAccessor.instance.screenStack.isEmpty()) {
            if(state == STATE_LAYOUT_SETTINGS) {
                addCommand(saveCommand);
            }
            else {
                addCommand(MobileAccessor.backCommand);
            }
        }
        // The state is stored only after building, so commandAction dispatches on the screen now
        // visible.
        screenState = state;
        setCommandListener(this);
    }

    /**
     * Handles button actions.
     * @param command action
     * @param displayable source screen
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        // Handling depends on the screen state rather than on the command alone, because
        // gotoCommand and nextCommand are recreated and reused across screens.
        switch (screenState) {
            case STATE_LAYOUT_SETTINGS:
                // The alert is created only when the record write reports -1. It is shown after
                // the back navigation below.
                Alert failure = null;
                // Any other command on the settings screen, such as back, skips storing and goes
                // straight to the back navigation.
                if(command == saveCommand) {
                    final int audio = audioChoice.getSelectedIndex();
                    final int fetch = fetchChoice.getSelectedIndex();
                    final int scan = scanChoice.getSelectedIndex();
                    
                    // Slots used: 0 fetch, 1 scan, 3 audio; slot 2 is not touched here. The stored
                    // value is the option index, so picking the second fetch option stores 1.
                    accessor.settings[0] = (byte) fetch;
                    accessor.settings[1] = (byte) scan;
                    accessor.settings[3] = (byte) audio;
                    
                    // The server and encryption groups exist only in advanced mode. They are read
                    // into slots 4 and 5, and their fields are cleared after reading.
                    if(advancedMode) {
                        final int server = serverChoice.getSelectedIndex();
                        final int encryption = encryptionChoice.getSelectedIndex();
                        
                        serverChoice = null;
                        encryptionChoice = null;
                        
                        accessor.settings[4] = (byte) server;
                        accessor.settings[5] = (byte) encryption;
                    }
                    try {
                        // A return of -1 from the write triggers the failure alert; an exception
                        // from the write is ignored and shows no alert.
                        if(AppStorage.writeRecord("settings", 3, accessor.settings) == -1)
                            failure = new Alert(AppStorage.getString("failure"), null, null, AlertType.ALARM);
                    } catch(final Exception ex) {
                    }
                    ScanThread.getInstance(accessor).shutdown();  
                    // a form shown again builds its choices anew
                    screenState = STATE_CLOSE;
                }
                // Both the save path and any other command leave through the accessor's back
                // handling, with this form as the source.
                accessor.commandAction(MobileAccessor.backCommand, this);
                if(failure != null)
                    accessor.showAlert(failure);
                break;
                
            case STATE_HELP_1:
            case STATE_HELP_2:
            case STATE_LAYOUT_HELP:
            case STATE_FINISH_HELP:
                // Next advances HELP_1 to HELP_2 to LAYOUT_HELP to FINISH_HELP. Next on the finish
                // screen fails this test and, matching no other branch, reaches the final else,
                // which leaves the help.
                if(command == nextCommand && screenState != STATE_FINISH_HELP) {
                    if (screenState == STATE_HELP_1)
                        showScreen(STATE_HELP_2);
                    else if (screenState == STATE_HELP_2)
                        showScreen(STATE_LAYOUT_HELP);
                    else if (screenState == STATE_LAYOUT_HELP)
                        showScreen(STATE_FINISH_HELP);
                }
                else if(command == MobileAccessor.backCommand && screenState != STATE_HELP_1) {
                    // Back steps the sequence in reverse. Back on HELP_1 fails the outer test and
                    // so leaves the help through the final else.
                    if (screenState == STATE_HELP_2)
                        showScreen(STATE_HELP_1);
                    else if (screenState == STATE_LAYOUT_HELP)
                        showScreen(STATE_HELP_2);
                    else if (screenState == STATE_FINISH_HELP)
                        showScreen(STATE_LAYOUT_HELP);
                    else if (screenState == STATE_HELP_1)
                        showScreen(STATE_FINISH_HELP);
                }
                else if(command == helpOnlineCommand)
                    accessor.openWebRequest(helpTagId, (byte) 9);
                else
                    accessor.commandAction(MobileAccessor.backCommand, this);
                break;
                
            case STATE_LAYOUT_ABOUT:
                // On the about screen, the licence command opens the terms screen and back returns
                // through the accessor.
                if(command == gotoCommand)
                    showScreen(STATE_LAYOUT_TERMS);
                else if(command == MobileAccessor.backCommand)
                    accessor.commandAction(MobileAccessor.backCommand, this);
                break;
    
            case STATE_LAYOUT_TERMS:
                // Decline is the shared exit command, so choosing it ends the application.
                if(command == declineCommand) {
                    accessor.destroyApp(true);
                }
                else if(command == acceptCommand) {
                    accessor.saveTimestamp();
                }
                else if(command == MobileAccessor.backCommand) {
                    showScreen(STATE_LAYOUT_ABOUT);
                }
                else if(command == gotoCommand) {
                    // The alert is prepared before the request. On success the application is
                    // destroyed and the method returns. A SecurityException shows the
                    // not-permitted text, and any other exception shows its own message.
                    final Alert alert = new Alert(AppStorage.getString("failure"));
                    alert.setType(AlertType.ERROR);
                    try {
                        accessor.platformRequest(legalUrl);
                        accessor.destroyApp(true);
                        return;
                    } catch(final SecurityException ex) {
                        alert.setString(AppStorage.getString("failure_notPermitted"));
                    } catch (final Exception ex) {
                        alert.setString(ex.getMessage());
                    }
                    // The accessor listens for the alert's commands.
                    alert.setCommandListener(accessor);
                    accessor.showAlert(alert);
                }
                break;
                
            case STATE_CLOSE:
                // STATE_CLOSE is set after a save, so the next command handled by this form
                // rebuilds the settings screen with fresh choice groups.
                showScreen(STATE_LAYOUT_SETTINGS);
                break;
        }
    }

    /**
     *
     * Commands on items
     *
     * @param       command   Command
     * @param       item      Item
     */
    public final void commandAction(final Command command, final Item item) {
        // Item-level twin of the terms goto handling: it opens the URL and exits. Only a
        // SecurityException produces an alert; other exceptions are ignored.
        if(screenState == STATE_LAYOUT_TERMS && command == gotoCommand) {
            try {
                accessor.platformRequest(legalUrl);
                accessor.destroyApp(true);
            } catch(final SecurityException ex) {
                final Alert alert = new Alert(AppStorage.getString("failure"));
                alert.setType(AlertType.ERROR);
                alert.setString(AppStorage.getString("failure_notPermitted"));
                accessor.showAlert(alert);
            } catch(final Exception ex) {
            }
        }
    }
        
    /**
     * build screen for option settings
     */
    private final void buildOptions() {
        // Each choice group preselects the stored slot value. That value must be a valid index for
        // the group, 0 or 1 for the two-option groups, or setSelectedIndex throws
        // IndexOutOfBoundsException.
        setTitle(AppStorage.getString("options_command"));
        final String[] fetchChoiceItems = new String[] {AppStorage.getString("opt_auto"), AppStorage.getString("opt_manual")};
        final String[] encryptionChoiceItems = new String[] {AppStorage.getString("opt_on"), AppStorage.getString("opt_off")};
        final String[] audioChoiceItems = new String[] {AppStorage.getString("command_yes"), AppStorage.getString("command_no")};
        final String[] scanChoiceItems = new String[] {AppStorage.getString("opt_scan"), AppStorage.getString("opt_normal")};
    
        // Groups are appended in the order fetch, audio, scan, which differs from their slot order
        // 0, 3, 1.
        fetchChoice = new ChoiceGroup(AppStorage.getString("fetch_setting"), Choice.EXCLUSIVE, fetchChoiceItems, null);
        fetchChoice.setSelectedIndex(accessor.settings[0], true);
        append(fetchChoice);
    
        audioChoice = new ChoiceGroup(AppStorage.getString("audio_setting"), Choice.EXCLUSIVE, audioChoiceItems, null);
        audioChoice.setSelectedIndex(accessor.settings[3], true);
        append(audioChoice);
    
        scanChoice = new ChoiceGroup(AppStorage.getString("scan_setting"), Choice.EXCLUSIVE, scanChoiceItems, null);
        scanChoice.setSelectedIndex(accessor.settings[1], true);
        append(scanChoice);
    
        if(advancedMode) {
        	
            // The server list has one entry per stored URL, so settings[4] must be below
            // AppStorage.getUrlCount().
            final String[] serverChoiceItems = new String[AppStorage.getUrlCount()];
            for(int i = 0; i < serverChoiceItems.length; i++)
                serverChoiceItems[i] = AppStorage.getDecodedUrl(i);
            
            serverChoice = new ChoiceGroup(AppStorage.getString("serv_setting"), Choice.EXCLUSIVE, serverChoiceItems, null);
            serverChoice.setSelectedIndex(accessor.settings[4], true);
            append(serverChoice);
            
            encryptionChoice = new ChoiceGroup(AppStorage.getString("enc_setting"), Choice.EXCLUSIVE, encryptionChoiceItems, null);
            encryptionChoice.setSelectedIndex(accessor.settings[5], true);
            append(encryptionChoice);
        }
    }
    
    /**
     * show help screen
     */
    private final void buildHelp(final int state) {
        // nextCommand is recreated on every build, so the instance showScreen removed earlier is
        // never the one now on screen.
        setTitle(AppStorage.getString("help_command"));
        Image logo = null;
        try {
        // nextCommand is assigned before any image loads, so the IOException path below still has
        // a command to add.
        nextCommand = new Command(AppStorage.getString("next_command"), Command.OK, 1);

        
        
        final StringItem paragraph = new StringItem("", "");
        
        switch(state) {
            case STATE_HELP_1:
                
                // Each help step pairs a numbered image resource with its caption string.
                logo = Image.createImage("/1.png");
                paragraph.setText(AppStorage.getString("help_imagecaption1"));
                break;
            case STATE_HELP_2:
                
                logo = Image.createImage("/2.png");
                paragraph.setText(AppStorage.getString("help_imagecaption2_nrt"));
                break;
                
            case STATE_LAYOUT_HELP:

                logo = Image.createImage("/3.png");
                paragraph.setText(AppStorage.getString("help_imagecaption3"));
                break;
                
            // The finish step swaps in a command with the finish label. If "/4.png" fails to load,
            // that swap is skipped and the next-labelled command stays, but next on this screen
            // still leaves the help.
            case STATE_FINISH_HELP:
                paragraph.setText(AppStorage.getString("help_imagecaption4"));
                logo = Image.createImage("/4.png");
                nextCommand = new Command(AppStorage.getString("finish_command"), Command.OK, 1);
                break;
                
        }
        
        final ImageItem image = new ImageItem(null, logo, ImageItem.LAYOUT_CENTER | Item.LAYOUT_VCENTER, null);
        append(image);
        append(paragraph);
        
        } catch(final IOException ex) {
            // When an image resource is missing, one centred "Error Missing" item replaces the
            // image and caption.
            final StringItem item = new StringItem("Error", "Missing");
            item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
            append(item);
        }
        // Added after the try so both the normal and the error path offer next and online help.
        addCommand(nextCommand);
        addCommand(helpOnlineCommand);
    }
    
    /**
     * show about screen
     */
    private final void buildAbout() {
        setTitle(AppStorage.getString("about_command"));
        try {
            // The logo is optional; any failure to load it just omits the image.
            final Image logo = Image.createImage("/logo.png");
            final ImageItem image = new ImageItem(null, logo, ImageItem.LAYOUT_CENTER, null);
            append(image);
        } catch(final Exception ex) {
            // ignore - no logo
        }
        
        // Name and version come from the application properties. A version of "1.2" displays as "
        // v1.2" after the name label.
        StringItem item = new StringItem(accessor.getAppProperty("MIDlet-Name"), new StringBuffer(" v").append(accessor.getAppProperty("MIDlet-Version")).toString());
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        
        item = new StringItem("", "\u00a9 Example Labs 2006");
        item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        
        append("\n");
        
        item = new StringItem(AppStorage.getString("device_id"), accessor.deviceModel);
        item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(item);
        
        append("\n");    

        // The app_id string's bytes, in the platform default encoding, are shown as hex via toHex.
        item = new StringItem(AppStorage.getString("id_ma"), toHex(AppStorage.getString("app_id").getBytes()));
        item.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        item.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
        append(item);
                

        // This command leads to the terms screen through commandAction.
        gotoCommand = new Command(AppStorage.getString("licence_commmand"), Command.OK, 1);
        addCommand(gotoCommand);
    }
    
    /**
     * show terms screen
     */
    private final void buildTerms() {
        setTitle(AppStorage.getString("terms"));
        
        // accept and decline are only offered when this form is the base screen
        if(accessor.isBaseScreen(this)) {
            acceptCommand = new Command(AppStorage.getString("accept"), Command.OK, 1);
            declineCommand = MobileAccessor.exitCommand;
            addCommand(acceptCommand);
            addCommand(declineCommand);
        }
        
        
        final StringBuffer legal = new StringBuffer(AppStorage.getString("legal"));

        int urlIndex = legal.toString().indexOf("http://");
        // legalUrl briefly holds the leading text before it is reassigned to the URL.
        legalUrl = legal.toString().substring(0, urlIndex);
        append(legalUrl);
        
        // After this delete the buffer starts at the URL, so the space search below finds the
        // URL's end.
        legal.delete(0, urlIndex);
        urlIndex = legal.toString().indexOf(' ');
        legalUrl = legal.toString().substring(0, urlIndex);
        
        final StringItem link = new StringItem("", legalUrl);
        link.setLayout(Item.LAYOUT_LEFT);                
        link.setItemCommandListener(this);
        // The form-level goto command carries the URL action, handled in commandAction for the
        // terms state.
        gotoCommand = new Command(AppStorage.getString("goto_command_uiq"), Command.OK, 1);
        addCommand(gotoCommand);
        append(link);
        
        legal.delete(0, urlIndex);
        append(legal.toString());
    }
    
    /**
     * encodes bytes as a hex string
     * @param       data    bytes to encode
     * @return      two hex digits for each byte
     */
    private static String toHex(final byte[] data) {
        // OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so leading
        // zeros survive: 0x0A becomes "10a" and then "0a". The & 0xFF removes sign extension, so
        // byte -1 becomes "ff".
        final StringBuffer b = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            b.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));    
        }
        return b.toString();
    }
}
