/*
 * Keeps three persistent lists of tag entries (bookmarks, history and scan list) and shows one of
 * them as a scrolling, selectable list on a canvas. Each list is held in a static Vector and
 * mirrored in a RecordStore of the same name. The single shared instance is reached through show.
 * setMode picks which Vector becomes items and rebuilds the soft-key set, and select swaps the
 * selected entry's menu commands in and out as the cursor moves. saveEntry, loadList and findEntry
 * keep the Vectors and their stores in step, and that order matters: bookmarks must be loaded
 * before the other two lists because their menus depend on bookmark membership. Thumbnails live in
 * a "thumbs" store, keyed by the CRC32 of the image bytes and cached in thumbCache, and the nested
 * DetailView shows one entry at a time with left and right paging.
 */
package unnamed;

import com.ixbemex.MobileAccessor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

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
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BookmarkBrowser
        extends Canvas
        implements CommandListener, TimeListener {

    public static final QrRenderer renderer = new QrRenderer();
    /**
     * Labels come from AppStorage string lookups. Every add, remove and dispatch compares these
     * commands by reference, so the same static objects must be shared with Tag menus and the
     * other screens.
     */
    public static final Command scanCommand = new Command(AppStorage.getString("scan_command"),
            Command.ITEM, 4);
    public static final Command historyCommand = new Command(AppStorage.getString("history_command"),
            Command.SCREEN, 3);
    public static final Command bookmarksCommand = new Command(AppStorage.getString("bookmarks_command"),
            Command.SCREEN, 2);
    public static final Command scanlistCommand = new Command(AppStorage.getString("scanlist_command"),
            Command.SCREEN, 4);
    public static final Command cancelCommand = new Command(AppStorage.getString("cancel"),
            Command.OK, 1);
    private static final Command fetchsCommand = new Command(AppStorage.getString("fetchs_command"),
            Command.ITEM, 4);
    private static final Command fetchCommand = new Command(AppStorage.getString("fetch_command"),
            Command.ITEM, 4);
    private static final Command sendCommand = new Command(AppStorage.getString("send_command"),
            Command.ITEM, 4);
    /**
     * Unlike the static commands, setCommand and deleteAllCommand belong to the instance, so the
     * alert listeners reach them through BookmarkBrowser.this.
     */
    public final Command setCommand = new Command(AppStorage.getString("Set"),
            Command.ITEM, 4);
    public final Command deleteAllCommand = new Command(AppStorage.getString("delete_all_command"),
            Command.HELP, 1);
    public static final Command backCommand = new Command(AppStorage.getString("back"),
            Command.BACK, 1);
    /**
     * These are reset to zero only when the scan list is cleared through delete-all.
     */
    public static int scanIndex = 0;
    public static int scanOffset = 0;
    public static int pendingCount = 0;
    public static String lastName;
    /**
     * All three lists are replaced by loadList in the constructor. items aliases one of them, so
     * reordering or removing through items changes that list directly.
     */
    public static Vector bookmarks = new Vector();
    public static Vector history = new Vector();
    public static Vector scanlist = new Vector();
    /**
     * This is captured once in the constructor and passed as the row width to every Tag.paint
     * call.
     */
    private final int canvasWidth;
    private Image loadingImage;
    /**
     * topRow is a page number, not a row number: the first row painted is topRow * rowsPerPage.
     */
    private int rowsPerPage;
    private int topRow;
    /**
     * This is the mode passed to show. Back and cancel return to it before leaving the canvas.
     */
    private byte defaultMode;
    /**
     * In the shown code, 5 lists history, 6 lists bookmarks, 8 lists the scan list, 4 moves the
     * selected entry up or down within items, and 3 paints loadingImage.
     */
    public byte mode;
    public static Sprite markerSprite;
    public int rowHeight;
    public int selectedIndex;
    public Tag selected;
    public final MobileAccessor accessor;
    public static BookmarkBrowser instance;
    public TagFetchThread fetchThread = null;
    /**
     * This byte array comes from the accessor. When index 0 is zero, entering history starts a
     * fetch over all history entries. When index 1 is 0 the scan command is added to entries, and
     * when it is 1 select filters the scan command out.
     */
    private static byte[] settings;
    private long timestamp;
    private ScanThread loader;
    public Vector items;
    /**
     * Maps an Integer CRC32 icon id to its decoded Image, so each thumbnail record is read and
     * decoded only once per instance.
     */
    public Hashtable thumbCache;
    private Image defaultIcon;

    /**
     * Reuses the single instance once it exists. The previous selection is dropped first, so
     * setMode with resetSelection true lands the cursor on the first entry of the requested list.
     */
    public static final BookmarkBrowser show(byte startMode, MobileAccessor mobileAccessor) {
        if (instance == null) {
            instance = new BookmarkBrowser(mobileAccessor);
        }

        instance.defaultMode = startMode;
        if (instance.selected != null) {
            instance.select(false, instance.selected);
        }

        instance.selected = null;
        instance.setMode(startMode, true);
        return instance;
    }

    /**
     * The order of steps matters here. instance and settings must be set before loadList, because
     * loadList reads settings[1], and when no bookmarks store exists it writes instance.accessor
     * version bytes. Bookmarks load before initDefaults, which searches and edits them. History
     * and scan list load after bookmarks, because loadList asks findEntry on bookmarks whether to
     * offer the save command.
     */
    private BookmarkBrowser(MobileAccessor mobileAccessor) {
        this.accessor = mobileAccessor;
        instance = this;
        settings = mobileAccessor.getSettings();
        int doubleFontHeight = Tag.font.getHeight() * 2;
        // Row height is twice the font height with a floor of 40 pixels. For example, a 16-pixel
        // font gives 32, which is raised to 40, while a 24-pixel font gives 48.
        this.rowHeight = doubleFontHeight > 40 ? doubleFontHeight : 40;
        // The sprite is static and loaded only once. Its sheet is cut into 15x15 frames. If
        // loading fails it stays null, and DetailView checks for that before painting it.
        if (markerSprite == null) {
            try {
                Image spriteImage = Image.createImage("/lls.png");
                markerSprite = new Sprite(spriteImage, 15, 15);
                markerSprite.defineReferencePixel(0, 0);
            } catch (Exception ignored) {
            }
        }

        try {
            this.defaultIcon = Image.createImage("/icon.png");
        } catch (Exception ignored) {
        }

        // This is a first estimate, for example 320 / 40 = 8 rows. paint recomputes it from the
        // clip height.
        this.rowsPerPage = this.getHeight() / this.rowHeight;
        Tag.canvas = this;
        this.canvasWidth = this.getWidth();
        bookmarks = loadList("bookmarks");
        this.initDefaults();
        history = loadList("history");
        scanlist = loadList("scanlist");
        this.thumbCache = new Hashtable();
    }

    /**
     * Each timer tick calls scroll on the selected entry only, and the tick time is stored in
     * timestamp.
     */
    public final void onTick(long time) {
        if (this.selected != null) {
            this.selected.scroll();
        }

        this.timestamp = time;
    }

    public final void keyPressed(int keyCode) {
        // Keys 2, 5 and 8 keep their raw key codes so the switch can handle them next to UP, FIRE
        // and DOWN. Their codes (50, 53, 56) do not collide with the game action constants. Every
        // other key is mapped through getGameAction.
        int gameAction = keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM8 ? keyCode : this.getGameAction(keyCode);
        if (this.items.isEmpty()) {
            return;
        } else {
            // If nothing is selected, the first item is selected before the key is handled. So
            // DOWN from no selection ends on the second item, because select resets selectedIndex
            // to 0 and the DOWN branch then increments it.
            if (this.selected == null) {
                this.select(true, (Tag) this.items.firstElement());
            }

            int newIndex;
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    if (this.items.indexOf(this.selected) == 0) {
                        return;
                    }

                    // In mode 4, UP moves the entry itself instead of the cursor. For example, an
                    // entry at index 3 is removed and reinserted at index 2. The new order reaches
                    // the store only when setCommand runs.
                    if (this.mode == 4) {
                        newIndex = this.items.indexOf(this.selected) - 1;
                        this.items.removeElement(this.selected);
                        this.items.insertElementAt(this.selected, newIndex);
                        this.select(true, this.selected);
                        return;
                    }

                    // Otherwise the cursor moves. select then recomputes selectedIndex with
                    // indexOf, so any drift in the counter is corrected.
                    --this.selectedIndex;
                    if (this.selectedIndex > this.items.size()) {
                        this.selectedIndex = this.items.size() - 1;
                    }

                    this.select(true, (Tag) this.items.elementAt(this.selectedIndex));
                    break;
                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    if (this.selected == this.items.lastElement()) {
                        return;
                    }

                    if (this.mode == 4) {
                        // Removing the entry first shifts the later items left, so reinserting at
                        // the old index + 1 places it after its former successor. For example, [A,
                        // B, C] with A selected becomes [B, A, C].
                        newIndex = this.items.indexOf(this.selected) + 1;
                        this.items.removeElement(this.selected);
                        this.items.insertElementAt(this.selected, newIndex);
                        this.select(true, this.selected);
                        this.repaint();
                        return;
                    }

                    ++this.selectedIndex;
                    this.select(true, (Tag) this.items.elementAt(this.selectedIndex));
                    break;
                case Canvas.FIRE:
                case Canvas.KEY_NUM5:
                    if (this.selected == null) {
                        return;
                    }

                    if (this.mode == 4) {
                        this.commandAction(this.setCommand, this);
                        return;
                    }

                    // Key 5 always opens the entry through gotoCommand, while FIRE runs whatever
                    // the entry holds as its defaultCommand.
                    this.commandAction(gameAction == Canvas.KEY_NUM5 ? Tag.gotoCommand : this.selected.defaultCommand, this);
            }

            // The early returns above skip this call, so only plain navigation and the FIRE/5
            // dispatch reach the superclass handler.
            super.keyPressed(keyCode);
        }
    }

    /**
     * Raw data is queued on the ScanThread instance obtained for this accessor. The loader
     * reference is kept on the canvas.
     */
    public final void loadData(byte[] data) {
        this.loader = ScanThread.getInstance(this.accessor);
        this.loader.enqueue(data);
    }

    /**
     * Handles the per-entry commands. commandAction always passes the current selection as entry.
     */
    private void handleCommand(Command command, final Tag entry) {
        if (command == Tag.drawCommand) {
            DetailView detailView = new DetailView();
            detailView.setEntry(this.selected);
            this.accessor.getInstance().setScreen(detailView);
        } else if (command == Tag.deleteCommand) {
            // The confirmation times out after five seconds. The listener deletes only on
            // deleteCommand; any other command just closes the alert.
            Alert confirmAlert = new Alert(AppStorage.getString("delete_command"),
                    AppStorage.getString("delete_confirmation") + ' ' + entry.label, null,
                    AlertType.CONFIRMATION);
            confirmAlert.addCommand(cancelCommand);
            confirmAlert.addCommand(Tag.deleteCommand);
            confirmAlert.setCommandListener(new CommandListener() {
                public final BookmarkBrowser owner;

                {
                    this.owner = BookmarkBrowser.this;
                }

                public final void commandAction(Command alertCommand, Displayable alertScreen) {
                    if (alertCommand == Tag.deleteCommand) {
                        // Once the bookmark is gone, matching history and scan-list entries get
                        // the save command back, so the same tag can be bookmarked again from
                        // there.
                        BookmarkBrowser.bookmarks.removeElement(entry);
                        Tag related = BookmarkBrowser.findEntry(entry.tagId, (byte) 5);
                        if (related != null) {
                            related.menuCommands.addElement(Tag.saveCommand);
                        }

                        related = BookmarkBrowser.findEntry(entry.tagId, (byte) 8);
                        if (related != null) {
                            related.menuCommands.addElement(Tag.saveCommand);
                        }

                        // slot holds the record ID returned when the entry was written, so this
                        // removes exactly that record from the bookmarks store.
                        AppStorage.deleteRecord("bookmarks", entry.slot);

                        // The deleted entry's commands are removed from the canvas before the
                        // selection moves, so none of them stay on the menu.
                        for (int index = 0; index < entry.menuCommands.size(); ++index) {
                            this.owner.removeCommand((Command) entry.menuCommands.elementAt(index));
                        }

                        // This steps the cursor back one row. If the first bookmark was deleted,
                        // index -1 makes elementAt throw, and that exception is swallowed.
                        --this.owner.selectedIndex;

                        try {
                            this.owner.select(true, (Tag) this.owner.items.elementAt(this.owner.selectedIndex));
                        } catch (ArrayIndexOutOfBoundsException ignored) {
                        }

                        // Because resetSelection is true, redisplaying the bookmarks leaves the
                        // cursor on the first remaining bookmark whenever any remain.
                        this.owner.setMode((byte) 6, true);
                        Integer iconKey = new Integer(entry.iconId);
                        // The thumbnail is dropped only if no entry in any of the three lists
                        // still uses this icon id.
                        if (!BookmarkBrowser.containsId(BookmarkBrowser.bookmarks, iconKey)
                                && !BookmarkBrowser.containsId(BookmarkBrowser.history, iconKey)
                                && !BookmarkBrowser.containsId(BookmarkBrowser.scanlist, iconKey)) {
                            this.owner.removeThumbnail(entry.iconId);
                        }
                    }

                    this.owner.accessor.getInstance().setScreen(null);
                }
            });
            confirmAlert.setTimeout(5000);
            this.accessor.getInstance().setScreen(confirmAlert);
        } else if (command == Tag.renameCommand) {
            InsertTextForm renameForm = new InsertTextForm(entry);
            renameForm.setCommandListener(this);
            this.accessor.getInstance().setScreen(renameForm);
        } else if (command == Tag.gotoCommand) {
            // Following a link records a copy of the entry, typed with the current mode, at the
            // front of history. Then the accessor opens the tag id.
            Tag visited = entry.duplicate(this.mode);
            saveEntry(visited, (byte) 5);
            this.accessor.openWebRequest(visited.tagId, this.mode);
        } else if (command == Tag.saveCommand) {
            InsertTextForm saveForm = new InsertTextForm(entry);
            int flags = entry.flags;
            // The name is pre-filled with a generated bookmark name when the entry is a loaded
            // scan entry, or when neither bit of mask 12 is set in its flags. Otherwise the form
            // keeps its own default.
            if (entry.type == 8 && (flags & Tag.FLAG_LOADED) != 0 || (flags & 12) == 0) {
                saveForm.textField.setString(this.generateName(entry.tagId, (byte) 6));
            }

            saveForm.setCommandListener(this);
            this.accessor.getInstance().setScreen(saveForm);
        } else if (command == Tag.moveCommand) {
            // resetSelection is false here, so the entry that was selected stays under the cursor
            // and becomes the one that UP and DOWN move.
            this.setMode((byte) 4, false);
        } else if (command == setCommand) {
            // A reorder is persisted by deleting the whole bookmarks store and writing every entry
            // again in the current Vector order. Reloading then gives each Tag its new record ID
            // in slot and a fresh set of menu commands, because mode 4 cleared them.
            AppStorage.deleteStore("bookmarks");
            Enumeration bookmarkEnum = bookmarks.elements();

            while (bookmarkEnum.hasMoreElements()) {
                Tag bookmark = (Tag) bookmarkEnum.nextElement();
                AppStorage.writeRecord("bookmarks", -1, Tag.toBytes(bookmark));
            }

            bookmarks = loadList("bookmarks");
            this.setMode((byte) 6, false);
            // The list was rebuilt with new Tag objects, so the moved entry is found again by its
            // tag id before it is reselected.
            Tag reloaded = findEntry(entry.tagId, (byte) 6);
            this.selectedIndex = bookmarks.indexOf(reloaded);
            this.select(true, (Tag) this.items.elementAt(this.selectedIndex));
        }
    }

    /**
     * Results from the text form, delete-all in modes 5 and 8, and the general commands are
     * handled here. Per-entry commands fall through to handleCommand.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable instanceof InsertTextForm) {
            if (command == Tag.saveCommand) {
                Alert resultAlert;
                try {
                    Tag entry = ((InsertTextForm) displayable).owner;
                    String text = ((InsertTextForm) displayable).textField.getString();
                    // The cases fall through on purpose. A history entry gets slot -1, so
                    // saveEntry treats it as a new bookmark, and then it takes the typed label and
                    // flag 1 like a bookmark. A scan entry ignores the typed text and gets a
                    // generated name instead.
                    switch (entry.type) {
                        case 5:
                            entry.slot = -1;
                        case 6:
                            entry.setLabel(text);
                            entry.setFlags(1);
                            break;
                        case 8:
                            entry.setLabel(instance.generateName(entry.tagId, (byte) 8));
                    }

                    this.accessor.getInstance().setScreen(null);
                    Tag copy;
                    // A scan entry is not moved. A new Tag with slot -1 and flag 2 is saved as the
                    // bookmark, and the scan entry's icon is reset to the default.
                    if (entry.type == 8) {
                        copy = new Tag(entry.tagId, entry.timestamp, -1, (byte) 8);
                        copy.setLabel(entry.label);
                        copy.setFlags(2);
                        entry.iconId = Tag.defaultIconId;
                        entry = copy;
                    }

                    // saveEntry throws IllegalStateException when the bookmark already exists or
                    // the list already holds 20. Its message becomes the alarm alert below.
                    saveEntry(entry, (byte) 6);
                    // Save is removed from the visible screen, from the entry's menu and from this
                    // canvas, so it disappears at once and is not added back on the next select.
                    this.accessor.getInstance().getCurrentScreen().removeCommand(Tag.saveCommand);
                    entry.menuCommands.removeElement(Tag.saveCommand);
                    this.removeCommand(Tag.saveCommand);
                    resultAlert = new Alert(AppStorage.getString("saved"));
                    resultAlert.setType(AlertType.INFO);
                    resultAlert.setTimeout(1000);
                } catch (IllegalStateException error) {
                    resultAlert = new Alert(error.getMessage());
                    resultAlert.setTimeout(2500);
                    resultAlert.setType(AlertType.ALARM);
                }

                Display.getDisplay(this.accessor).setCurrent(resultAlert);
            } else {
                this.accessor.getInstance().setScreen(null);
            }
        } else if ((this.mode == 5 || this.mode == 8) && command == deleteAllCommand) {
            Alert confirmAlert = new Alert(AppStorage.getString("delete_command"),
                    AppStorage.getString("delete_all_confirmation"), null, AlertType.CONFIRMATION);
            confirmAlert.setTimeout(Alert.FOREVER);
            confirmAlert.addCommand(cancelCommand);
            confirmAlert.addCommand(BookmarkBrowser.this.deleteAllCommand);
            confirmAlert.removeCommand(Alert.DISMISS_COMMAND);
            confirmAlert.setCommandListener(new CommandListener() {
                public final BookmarkBrowser owner;

                {
                    this.owner = BookmarkBrowser.this;
                }

                public final void commandAction(Command alertCommand, Displayable alertScreen) {
                    if (alertCommand == BookmarkBrowser.cancelCommand) {
                        this.owner.accessor.getInstance().setScreen(null);
                    } else if (alertCommand == this.owner.deleteAllCommand || alertCommand == Alert.DISMISS_COMMAND) {
                        // A running fetch thread is cancelled and joined before the lists it walks
                        // are emptied.
                        if (this.owner.fetchThread != null && this.owner.fetchThread.isAlive()) {
                            try {
                                this.owner.fetchThread.cancel();
                                this.owner.fetchThread.join();
                            } catch (Exception ignored) {
                            }

                            this.owner.fetchThread = null;
                        }

                        Vector clearedList;
                        if (this.owner.mode == 8) {
                            BookmarkBrowser.scanIndex = 0;
                            BookmarkBrowser.scanOffset = 0;
                            clearedList = BookmarkBrowser.scanlist;
                        } else {
                            clearedList = BookmarkBrowser.history;
                        }

                        this.owner.removeCommand(Tag.drawCommand);
                        this.owner.removeCommand(Tag.gotoCommand);
                        this.owner.removeCommand(Tag.saveCommand);
                        this.owner.removeCommand(BookmarkBrowser.this.deleteAllCommand);
                        // Each entry is removed from the list before removeThumbnail is called.
                        // That way the reference check sees the list without the entry, and an
                        // icon is kept only if another list still uses it.
                        String storeName = this.owner.mode == 5 ? "history" : "scanlist";
                        Vector list = this.owner.mode == 5 ? BookmarkBrowser.history : BookmarkBrowser.scanlist;
                        while (!list.isEmpty()) {
                            Tag removed = (Tag) list.firstElement();
                            list.removeElement(removed);
                            this.owner.removeThumbnail(removed.iconId);
                        }

                        clearedList.removeAllElements();

                        // Deleting the store drops every record at once, instead of deleting each
                        // entry's slot.
                        AppStorage.deleteStore(storeName);
                        // Calling setMode again rebuilds the commands. With items now empty, only
                        // cancelCommand is added.
                        this.owner.setMode(this.owner.mode, true);
                        this.owner.accessor.getInstance().setScreen(null);
                    }

                }
            });
            this.accessor.getInstance().setScreen(confirmAlert);
        } else if (command != Tag.renameCommand && command != Tag.deleteCommand && command != Tag.saveCommand
                && command != Tag.drawCommand && command != Tag.gotoCommand && command != Tag.moveCommand
                && command != setCommand) {
            if (command != cancelCommand && command != backCommand) {
                // fetchs and send run a TagFetchThread over every item, while fetch and scan run
                // one over a one-element Vector holding the selection. The last argument is 2 for
                // the fetch pair and 3 for the other pair.
                if (command == fetchsCommand || command == sendCommand) {
                    this.fetchThread = new TagFetchThread(this, this.items, this.mode,
                            command == fetchsCommand ? (byte) 2 : (byte) 3);
                    this.fetchThread.start();
                } else if (command == fetchCommand || command == scanCommand) {
                    Vector single = new Vector(1);
                    single.addElement(this.selected);
                    this.fetchThread = new TagFetchThread(this, single, this.mode,
                            command == fetchCommand ? (byte) 2 : (byte) 3);
                    this.fetchThread.start();
                } else {
                    // Commands this canvas does not know are forwarded to the accessor's instance.
                    this.accessor.getInstance().commandAction(command, displayable);
                }
            } else if (this.mode != this.defaultMode) {
                this.setMode(this.defaultMode, true);
            } else {
                if (this.selected != null) {
                    this.select(false, this.selected);
                }

                this.accessor.getInstance().setScreen(null);
            }
        } else {
            this.handleCommand(command, this.selected);
        }
    }

    public final void paint(Graphics graphics) {
        // Rows per page follow the clip height. For example, a 200-pixel clip with 40-pixel rows
        // gives 5 rows.
        this.rowsPerPage = graphics.getClipHeight() / this.rowHeight;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setFont(Tag.font);
        // When items is null this check is skipped and the mode switch runs instead.
        if (this.items != null && this.items.size() == 0) {
            graphics.setColor(0);
            graphics.drawString(AppStorage.getString("caption_empty"), this.getWidth() >> 1, this.getHeight() >> 1, Graphics.BASELINE | Graphics.HCENTER);
        } else {
            switch (this.mode) {
                case 3:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    graphics.drawImage(this.loadingImage, this.getWidth() >> 1, this.getHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                case 4:
                case 5:
                case 6:
                case 8:
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    // Painting is page-based. For example, with selectedIndex 7 and 5 rows per
                    // page, topRow is 1 and rows 5 to 9 are drawn.
                    int firstRow = this.topRow * this.rowsPerPage;
                    int translateY = graphics.getTranslateY();

                    for (int row = 0; row < this.rowsPerPage && firstRow + row < this.items.size(); ++row) {
                        Tag rowEntry = (Tag) this.items.elementAt(firstRow + row);
                        // Each Tag paints at the current origin, and the translate moves the
                        // origin down one row for the next entry.
                        rowEntry.paint(graphics, this.canvasWidth, this.rowHeight);
                        graphics.translate(0, this.rowHeight);
                    }

                    // Cancelling the current translation and then adding back the saved Y restores
                    // the vertical offset this method started with.
                    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                    graphics.translate(0, translateY);
            }
        }
    }

    /**
     * Every command the browser can show is removed first, so each mode starts from an empty menu
     * and adds only its own commands.
     */
    public final synchronized void setMode(byte newMode, boolean resetSelection) {
        this.loadingImage = null;
        this.removeCommand(backCommand);
        this.removeCommand(cancelCommand);
        this.removeCommand(Tag.deleteCommand);
        this.removeCommand(Tag.renameCommand);
        this.removeCommand(Tag.drawCommand);
        this.removeCommand(Tag.gotoCommand);
        this.removeCommand(Tag.saveCommand);
        this.removeCommand(Tag.moveCommand);
        this.removeCommand(this.deleteAllCommand);
        this.removeCommand(this.setCommand);
        this.removeCommand(fetchCommand);
        this.removeCommand(fetchsCommand);
        this.removeCommand(sendCommand);
        this.removeCommand(scanCommand);
        if (this.selected != null && resetSelection) {
            this.select(false, this.selected);
        }

        switch (newMode) {
            // Mode 4 leaves items unchanged, so it reorders whichever list was on screen. The
            // selected entry's menu commands are removed and cleared, leaving setCommand as the
            // way to finish.
            case 4:
                this.setTitle(AppStorage.getString("bookmarks_command"));
                this.setFullScreenMode(false);
                this.setCommandListener(this);
                this.mode = newMode;
                if (this.selected == null) {
                    this.select(true, (Tag) this.items.firstElement());
                    this.selectedIndex = 0;
                } else {
                    this.selectedIndex = this.items.indexOf(this.selected);
                    this.select(true, (Tag) this.items.elementAt(this.selectedIndex));
                }

                for (int index = 0; index < this.selected.menuCommands.size(); ++index) {
                    this.removeCommand((Command) this.selected.menuCommands.elementAt(index));
                }

                this.selected.menuCommands.removeAllElements();
                this.addCommand(this.setCommand);
                return;
            case 5:
                this.setTitle(AppStorage.getString("history_command"));
                this.setFullScreenMode(false);
                this.items = history;
                if (!this.items.isEmpty()) {
                    this.addCommand(this.deleteAllCommand);
                    this.addCommand(fetchsCommand);
                }

                // The mode must be set before the call, because commandAction passes this.mode to
                // the TagFetchThread.
                if (settings[0] == 0) {
                    this.mode = newMode;
                    this.commandAction(fetchsCommand, this);
                }
                break;
            case 6:
                this.setTitle(AppStorage.getString("bookmarks_command"));
                this.setFullScreenMode(false);
                this.items = bookmarks;
                break;
            case 7:
            default:
                break;
            case 8:
                this.setTitle(AppStorage.getString("scanned"));
                this.setFullScreenMode(false);
                this.items = scanlist;
                if (!this.items.isEmpty()) {
                    this.addCommand(this.deleteAllCommand);
                    this.addCommand(sendCommand);
                }

                this.setCommandListener(this);
                // When switching to the scan list, the cursor stays on the scan entry with the
                // same tag id if one exists. Otherwise a reset to the first entry is forced.
                if (this.selected != null) {
                    Tag scanned = findEntry(this.selected.tagId, (byte) 8);
                    if (scanned != null) {
                        this.select(true, scanned);
                        break;
                    }

                    resetSelection = true;
                }
        }

        // The mode is stored before select runs, so select filters commands by the new mode.
        this.mode = newMode;
        if (resetSelection && !this.items.isEmpty()) {
            this.selected = null;
            this.select(true, (Tag) this.items.firstElement());
            this.selectedIndex = 0;
        }

        // An empty list offers cancel and a non-empty one offers back. Both take the same path in
        // commandAction.
        if (this.items.isEmpty()) {
            this.addCommand(cancelCommand);
        } else {
            this.addCommand(backCommand);
        }

        this.setCommandListener(this);
        this.repaint();
    }

    /**
     * Moves the selection and swaps the canvas commands. Commands that appear in both the old and
     * new entry's menus are left alone. In modes 5 and 8, delete, rename and move are never added.
     * In mode 6, save is never added. When settings[1] is 1, scan is never added. In mode 5, fetch
     * is skipped when FLAG_LOADED is set: on the previous entry's flags when switching, on the new
     * entry's flags on first selection.
     */
    public final void select(boolean selecting, Tag entry) {
        if (selecting) {
            if (this.selected != null && this.selected != entry) {
                Vector previousCommands = this.selected.menuCommands;

                int index;
                for (index = 0; index < entry.menuCommands.size(); ++index) {
                    Command added = (Command) entry.menuCommands.elementAt(index);
                    if (!previousCommands.contains(added) && ((this.mode != 5 && this.mode != 8
                            || added != Tag.deleteCommand && added != Tag.renameCommand && added != Tag.moveCommand)
                            && (this.mode != 6 || added != Tag.saveCommand) && (settings[1] != 1
                            || added != scanCommand) && ((this.selected.flags & Tag.FLAG_LOADED) == 0
                            || this.mode != 5 || added != fetchCommand) && !previousCommands.contains(added))) {
                        this.addCommand(added);
                    }
                }

                // Commands of the old entry that the new entry lacks are removed. Filtered
                // commands are also removed in their modes, even when both entries share them.
                for (index = 0; index < previousCommands.size(); ++index) {
                    Command previous = (Command) previousCommands.elementAt(index);
                    if (!entry.menuCommands.contains(previous)) {
                        this.removeCommand(previous);
                    }

                    if ((this.mode == 5 || this.mode == 8)
                            && (previous == Tag.deleteCommand || previous == Tag.renameCommand || previous == Tag.moveCommand)) {
                        this.removeCommand(previous);
                    }

                    if (this.mode == 6 && previous == Tag.saveCommand) {
                        this.removeCommand(previous);
                    }

                    if (settings[1] == 1 && previous == scanCommand) {
                        this.removeCommand(previous);
                    }
                }

                this.selected.setSelected(false);
            } else if (this.selected == null) {
                for (int index = 0; index < entry.menuCommands.size(); ++index) {
                    Command added = (Command) entry.menuCommands.elementAt(index);
                    if ((this.mode == 5 || this.mode == 8) && (added == Tag.deleteCommand || added == Tag.renameCommand || added == Tag.moveCommand)) {
                        continue;
                    }

                    if ((this.mode != 6 || added != Tag.saveCommand) && (settings[1] != 1 || added != scanCommand) && ((entry.flags & Tag.FLAG_LOADED) == 0 || this.mode != 5 || added != fetchCommand)) {
                        this.addCommand(added);
                    }
                }
            }

            this.selected = entry;
            this.selected.setSelected(true);
            this.selectedIndex = this.items.indexOf(entry);
            // topRow is recomputed as a page index, so paint jumps to the page that holds the
            // cursor.
            this.topRow = this.selectedIndex / this.rowsPerPage;
        } else {
            this.selected = null;
            entry.setSelected(false);
            this.selectedIndex = this.items.indexOf(entry);
            this.topRow = this.selectedIndex / this.rowsPerPage;
        }

    }

    /**
     * Writes entry to the store for listType. When the entry is new (slot -1), it is also checked
     * for duplicates, given a label, inserted into the Vector and given its menu commands.
     * Otherwise the in-list copy is relabelled.
     */
    public static final synchronized void saveEntry(Tag entry, byte listType) throws IllegalStateException {
        Vector list;
        switch (listType) {
            case 5:
                list = history;
                break;
            case 8:
                list = scanlist;
                break;
            default:
                list = bookmarks;
        }

        boolean isNew = entry.slot == -1;
        if (isNew) {
            // The match is searched for among bookmarks, by tag id first and then by label.
            Tag existing = findEntry(entry.tagId, (byte) 6);
            if (existing == null) {
                existing = findEntry(entry.label, (byte) 6);
            }

            switch (listType) {
                case 5:
                    entry.inHistory = true;
                    if (existing == null) {
                        existing = findEntry(entry.tagId, (byte) 8);
                    }

                    // History holds at most 20 entries. New ones go to index 0, so the last
                    // element is the oldest. It is deleted from the store and the Vector before
                    // the new entry goes in, and the count stays at 20.
                    if (list.size() >= 20) {
                        RecordStore store = null;

                        try {
                            store = RecordStore.openRecordStore("history", false);
                            store.deleteRecord(((Tag) history.lastElement()).slot);
                            history.removeElement(history.lastElement());
                        } catch (Exception ignored) {
                        } finally {
                            try {
                                if (store != null) {
                                    store.closeRecordStore();
                                }
                            } catch (Exception ignored) {
                            }

                        }
                    }

                    // A history entry takes the label of a matching bookmark or scan entry.
                    // Failing that, an unnamed entry gets a generated name.
                    if (existing != null) {
                        entry.setLabel(existing.label);
                    } else if (entry.label == null) {
                        entry.setLabel(instance.generateName(entry.tagId, entry.type));
                    }
                    break;
                case 6:
                    entry.bookmarked = true;
                    // A bookmark is rejected when a bookmark with the same id or label exists, or
                    // when 20 are already stored.
                    if (existing != null && entry.slot == -1) {
                        throw new IllegalStateException(AppStorage.getString("bookmarks_already_exist_msg"));
                    }

                    if (list.size() >= 20) {
                        throw new IllegalStateException(AppStorage.getString("bookmarks_full_msg"));
                    }

                    if (existing != null) {
                        entry.setLabel(existing.label);
                    } else if (entry.label == null) {
                        entry.setLabel(instance.generateName(entry.tagId, entry.type));
                    }
                    break;
                case 8:
                    // The scan list rejects only a duplicate tag id and has no size limit here.
                    if (findEntry(entry.tagId, (byte) 8) != null) {
                        throw new IllegalStateException(AppStorage.getString("bookmarks_already_exist_msg"));
                    }
                    break;
            }
        }

        String storeName = null;
        switch (listType) {
            case 5:
                storeName = "history";
                break;
            case 6:
                storeName = "bookmarks";
                break;
            case 8:
                storeName = "scanlist";
        }

        // The record ID returned by writeRecord becomes slot. A slot of -1 asks for a new record.
        entry.slot = AppStorage.writeRecord(storeName, entry.slot, Tag.toBytes(entry));
        // This lookup uses entry.type before it is reassigned below, and it removes save from the
        // copy it finds.
        Tag stored = findEntry(entry.tagId, entry.type);
        if (stored != null) {
            stored.menuCommands.removeElement(Tag.saveCommand);
        }

        if (isNew) {
            entry.type = listType;
            // New history and scan entries go to the front, and they offer save unless already
            // bookmarked. New bookmarks go to the end, with the same menu set loadList builds.
            if (listType == 5 || listType == 8) {
                if (findEntry(entry.tagId, (byte) 6) == null) {
                    entry.menuCommands.addElement(Tag.saveCommand);
                }

                list.insertElementAt(entry, 0);
            } else if (listType == 6) {
                if ((entry.flags & Tag.FLAG_LOADED) == 0) {
                    entry.menuCommands.addElement(fetchCommand);
                }

                if (settings[1] == 0) {
                    entry.menuCommands.addElement(scanCommand);
                }

                entry.menuCommands.addElement(Tag.renameCommand);
                entry.menuCommands.addElement(Tag.deleteCommand);
                entry.menuCommands.addElement(Tag.moveCommand);
                list.addElement(entry);
            }

        } else {
            // For an existing entry, only the label is copied onto the in-list Tag. A renamed
            // bookmark also renames and rewrites every history record with the same tag id.
            Tag current = findEntry(entry.tagId, listType);
            current.setLabel(entry.label);
            if (listType == 6) {
                for (int index = 0; index < history.size(); ++index) {
                    Tag historyEntry = (Tag) history.elementAt(index);
                    if (historyEntry.matchesId(entry.tagId)) {
                        historyEntry.setLabel(entry.label);
                        AppStorage.writeRecord("history", historyEntry.slot, Tag.toBytes(historyEntry));
                    }
                }

            }
        }
    }

    /**
     * The tag id is looked up across all three lists. If it is found anywhere and the target is
     * bookmarks, nothing is added. Otherwise a copy with entryType, or a fresh Tag stamped with
     * the current time, goes through saveEntry.
     */
    public static final void addEntry(byte[] tagId, byte listType, byte entryType) throws IllegalStateException {
        Tag entry;
        if ((entry = findEntry(tagId, (byte) 7)) == null) {
            entry = new Tag(tagId, System.currentTimeMillis(), -1, entryType);
        } else {
            if (listType == 6) {
                return;
            }

            entry = entry.duplicate(entryType);
        }

        saveEntry(entry, listType);
    }

    /**
     * Reads every record of one store into Tags, with the record ID as slot and the type taken
     * from the store name. History and scan list keep the enumeration order, while bookmarks are
     * built by inserting at the front.
     */
    private static final Vector loadList(String storeName) {
        Vector list = new Vector(20, 2);
        RecordStore store = null;
        byte listType = storeTypeOf(storeName);

        try {
            store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = store.enumerateRecords(null, null, true);

            for (records.reset(); records.hasNextElement(); ) {
                int recordId = records.nextRecordId();
                Tag entry = Tag.fromBytes(store.getRecord(recordId), recordId);
                entry.type = listType;
                if (storeName.equals("history") || storeName.equals("scanlist")) {
                    list.addElement(entry);
                } else {
                    list.insertElementAt(entry, 0);
                }
            }

            records.destroy();
        } catch (RecordStoreNotFoundException notFound) {
            if (storeName.equals("bookmarks")) {
                createDefaultBookmarks(list);
                AppStorage.writeRecord("settings", -1, instance.accessor.getVersionBytes());
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }

        list.trimToSize();

        // Menu commands are built here, not stored. A history or scan entry offers save only if no
        // bookmark has its id, which is why the bookmarks list must already be loaded.
        for (int index = 0; index < list.size(); ++index) {
            Tag entry = (Tag) list.elementAt(index);
            int flags = entry.flags;
            if (listType == 5 || listType == 8) {
                if (findEntry(entry.tagId, (byte) 6) == null) {
                    entry.menuCommands.addElement(Tag.saveCommand);
                }
            } else if (listType == 6) {
                if ((flags & Tag.FLAG_LOADED) == 0) {
                    entry.menuCommands.addElement(fetchCommand);
                }

                entry.menuCommands.addElement(Tag.renameCommand);
                entry.menuCommands.addElement(Tag.deleteCommand);
                entry.menuCommands.addElement(Tag.moveCommand);
            }

            if (settings[1] == 0) {
                entry.menuCommands.addElement(scanCommand);
            }
        }

        return list;
    }

    /**
     * The key type decides the comparison: a String matches by label, a byte[] matches by tag id
     * through bytesEqual, and anything else uses equals. Type 7 or an unknown type searches
     * history, bookmarks and scan list in that order, and returns null when nothing matches.
     */
    public static final Tag findEntry(Object key, byte listType) {
        Vector list;
        Vector[] lists;
        switch (listType) {
            case 5:
                lists = new Vector[]{history};
                break;
            case 6:
                lists = new Vector[]{bookmarks};
                break;
            case 7:
            default:
                lists = new Vector[]{history, bookmarks, scanlist};
                break;
            case 8:
                lists = new Vector[]{scanlist};
        }

        for (int listIndex = 0; listIndex < lists.length; ++listIndex) {
            list = lists[listIndex];

            for (int index = 0; index < list.size(); ++index) {
                Tag candidate = (Tag) list.elementAt(index);
                if (key instanceof String) {
                    if (candidate.label.equals(key)) {
                        return candidate;
                    }
                } else if (key instanceof byte[]) {
                    if (AppStorage.bytesEqual((byte[]) key, candidate.tagId)) {
                        // A byte[] match in a single-list search also sets the candidate's type to
                        // that list's type.
                        if (lists.length == 1) {
                            candidate.type = listType;
                        }
                        return candidate;
                    }
                } else if (candidate.equals(key)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Copies data out of older stores into settings, bookmarks and history, then deletes those
     * stores. Each of the four stages has its own try block, so a RecordStoreException ends only
     * that stage.
     */
    public static final void migrateLegacyStores() {
        byte[] record = null;
        RecordStore store = null;

        try {
            try {
                store = RecordStore.openRecordStore("_lgl", false);
                record = store.getRecord(1);
            } catch (RecordStoreException ignored) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }

            }

            // If the open failed, deleting the missing store throws RecordStoreNotFoundException,
            // a RecordStoreException, and the settings write is skipped.
            RecordStore.deleteRecordStore("_lgl");
            AppStorage.writeRecord("settings", -1, record);
        } catch (RecordStoreException ignored) {
        }

        try {
            RecordStore.deleteRecordStore("sett");
        } catch (RecordStoreException ignored) {
        }

        try {
            try {
                store = RecordStore.openRecordStore("id", false);
                record = store.getRecord(1);
            } catch (RecordStoreException ignored) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }

            }

            AppStorage.writeRecord("settings", -1, record);
            RecordStore.deleteRecordStore("id");
        } catch (RecordStoreException ignored) {
        }

        try {
            try {
                store = RecordStore.openRecordStore("codes", false);
                RecordEnumeration records = store.enumerateRecords(null, null, true);

                for (records.reset(); records.hasNextElement(); ) {
                    int recordId = records.nextRecordId();

                    try {
                        // Each record is read as two booleans, a UTF label, two longs and a
                        // 16-byte tag id. A record that fails to parse is skipped through the
                        // IOException catch.
                        DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
                        boolean inHistory = input.readBoolean();
                        boolean isBookmark = input.readBoolean();
                        String label = input.readUTF();
                        long created = input.readLong();
                        long modified = input.readLong();
                        byte[] tagId = new byte[16];
                        input.read(tagId, 0, 16);
                        byte entryType = 5;
                        if (isBookmark) {
                            entryType = 6;
                        }

                        Tag entry;
                        (entry = new Tag(tagId, created, -1, entryType)).setLabel(label);
                        entry.bookmarked = isBookmark;
                        entry.inHistory = inHistory;
                        entry.modified = modified;
                        // An entry flagged as both bookmark and history gets a record in each
                        // store, and slot ends up holding the history record ID.
                        if (entry.bookmarked) {
                            entry.slot = AppStorage.writeRecord("bookmarks", -1, Tag.toBytes(entry));
                        }

                        if (entry.inHistory) {
                            entry.slot = AppStorage.writeRecord("history", -1, Tag.toBytes(entry));
                        }
                    } catch (IOException ignored) {
                    }
                }

                records.destroy();
            } catch (Exception ignored) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }

            }

            RecordStore.deleteRecordStore("codes");
        } catch (RecordStoreException ignored) {
        }

    }

    /**
     * If LicenseKey.encodeLicense returns 2, the text it wrote is the name. Otherwise a numbered
     * name is built that sits above every label with the same prefix. Bookmarks use the "default"
     * string, and other lists scan history and then scan list with the "enter_name_text" string.
     */
    public final String generateName(byte[] tagId, byte listType) {
        StringBuffer buffer = new StringBuffer();
        if (LicenseKey.encodeLicense(tagId, buffer) == 2) {
            return buffer.toString();
        } else {
            synchronized (this) {
                int counter = 0;
                int parsed = 0;
                String name = AppStorage.getString("enter_name_text");
                String defaultName = AppStorage.getString("default");
                Vector list = history;
                switch (listType) {
                    case 6:
                        list = bookmarks;

                        for (int index = 0; index < list.size(); ++index) {
                            buffer.setLength(0);
                            Tag bookmark = (Tag) list.elementAt(index);
                            if (bookmark.label.startsWith(defaultName)) {
                                buffer.append(bookmark.label);
                                buffer.delete(0, defaultName.length());

                                try {
                                    // Drops the separator character. A label equal to the bare
                                    // prefix leaves the buffer empty, deleteCharAt throws, and the
                                    // counter becomes at least 1. For example, labels "X" and "X
                                    // 3" give counter 1 and then 4, so the name is "X 4".
                                    buffer.deleteCharAt(0);
                                    parsed = Integer.parseInt(buffer.toString());
                                    if (counter < parsed) {
                                        ++parsed;
                                        counter = parsed;
                                    } else {
                                        ++counter;
                                    }
                                } catch (Exception ignored) {
                                    if (counter == 0) {
                                        counter = 1;
                                    }
                                }
                            }
                        }

                        // A counter that reaches 99 wraps to 0, which yields the bare prefix with
                        // no number.
                        if (counter == 99) {
                            counter = 0;
                        }

                        buffer.setLength(0);
                        buffer.append(defaultName);
                        if (counter != 0) {
                            buffer.append(' ');
                            buffer.append(counter);
                        }

                        name = buffer.toString();
                        break;
                    default:
                        for (int pass = 0; pass < 2; ++pass) {
                            if (pass == 1) {
                                list = scanlist;
                            }

                            for (int index = 0; index < list.size(); ++index) {
                                buffer.setLength(0);
                                Tag candidate = (Tag) list.elementAt(index);
                                if (candidate.label.startsWith(name)) {
                                    buffer.append(candidate.label);
                                    buffer.delete(0, name.length());

                                    try {
                                        buffer.deleteCharAt(0);
                                        parsed = Integer.parseInt(buffer.toString());
                                        if (counter < parsed) {
                                            ++parsed;
                                            counter = parsed;
                                        } else {
                                            ++counter;
                                        }
                                    } catch (Exception ignored) {
                                        if (counter == 0) {
                                            counter = 1;
                                        }
                                    }
                                }
                            }
                        }

                        if (counter == 99) {
                            counter = 0;
                        }

                        buffer.setLength(0);
                        buffer.append(name);
                        if (counter != 0) {
                            buffer.append(' ');
                            buffer.append(counter);
                        }

                        name = buffer.toString();
                }

                return name;
            }
        }
    }

    /**
     * Looks up the cache first. On a miss, the thumbs store is scanned for a record whose CRC32
     * equals thumbId, and that record is decoded and cached. If no record matches, defaultIcon is
     * returned.
     */
    public final Image getThumbnail(int thumbId) {
        Integer key = new Integer(thumbId);
        if (this.thumbCache.containsKey(key)) {
            return (Image) this.thumbCache.get(key);
        } else {
            int recordId;
            if ((recordId = findRecordId("thumbs", thumbId)) == -1) {
                return this.defaultIcon;
            } else {
                RecordStore store = null;

                try {
                    store = RecordStore.openRecordStore("thumbs", false);
                    byte[] imageData = store.getRecord(recordId);
                    Image thumbnail = Image.createImage(imageData, 0, imageData.length);
                    this.thumbCache.put(key, thumbnail);
                    return thumbnail;
                } catch (RecordStoreException ignored) {
                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Exception ignored) {
                    }

                }

                return this.defaultIcon;
            }
        }
    }

    public final void removeThumbnail(int thumbId) {
        Integer key = new Integer(thumbId);
        // The record is deleted only when no bookmark, history or scan entry still uses this icon
        // id.
        boolean orphaned = !containsId(bookmarks, key) && !containsId(history, key) && !containsId(scanlist, key);
        if (orphaned) {
            this.thumbCache.remove(key);
            int recordId;
            if ((recordId = findRecordId("thumbs", thumbId)) == -1) {
                return;
            }

            RecordStore store = null;
            boolean storeEmpty = true;

            try {
                store = RecordStore.openRecordStore("thumbs", false);
                store.deleteRecord(recordId);
                storeEmpty = store.getNumRecords() == 0;
            } catch (Exception ignored) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }

                // Once the thumbs store has no records left, the store itself is deleted.
                if (storeEmpty) {
                    try {
                        RecordStore.deleteRecordStore("thumbs");
                    } catch (Exception ignored) {
                    }
                }

            }

        }
    }

    /**
     * Does a linear scan that reads every record and compares its CRC32 with the given value, so
     * each lookup costs one read per record. Returns -1 when nothing matches or the store cannot
     * be opened.
     */
    public static final int findRecordId(String storeName, int checksum) {
        RecordStore store = null;
        RecordEnumeration records = null;

        try {
            store = RecordStore.openRecordStore(storeName, false);
            records = store.enumerateRecords(null, null, true);

            for (records.reset(); records.hasNextElement(); ) {
                int recordId = records.nextRecordId();
                if (AppStorage.crc32(store.getRecord(recordId)) == checksum) {
                    return recordId;
                }
            }

            return -1;
        } catch (RecordStoreException ignored) {
            return -1;
        } finally {
            try {
                if (records != null) {
                    records.destroy();
                }
            } catch (Exception ignored) {
            }

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }
    }

    /**
     * Compares each entry's iconId with the boxed value, and returns false for an empty list.
     */
    public static boolean containsId(Vector list, Integer iconId) {
        Enumeration entries = list.elements();

        while (entries.hasMoreElements()) {
            Tag entry = (Tag) entries.nextElement();
            if (entry.iconId == iconId.intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Maps the three store names to the list types used everywhere else. Any other name throws
     * IllegalArgumentException.
     */
    private static final byte storeTypeOf(String storeName) throws IllegalArgumentException {
        if (storeName.equals("bookmarks")) {
            return 6;
        } else if (storeName.equals("history")) {
            return 5;
        } else if (storeName.equals("scanlist")) {
            return 8;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Stores the image bytes only if no record with the same CRC32 exists, so identical images
     * share one record. The checksum becomes the entry's icon id, and a checksum of zero falls
     * back to Tag.defaultIconId.
     */
    public static final boolean attachThumbnail(byte[] imageData, Tag entry) {
        try {
            int checksum = AppStorage.crc32(imageData);
            if (checksum != 0 && findRecordId("thumbs", checksum) == -1) {
                AppStorage.writeRecord("thumbs", -1, imageData);
                entry.setIconIndex(checksum);
            }

            entry.setIconIndex(checksum == 0 ? Tag.defaultIconId : checksum);
            // When entry.kind is not 6, a bookmark with the same tag id also takes the checksum as
            // its icon, and its record is rewritten.
            if (entry.kind != 6) {
                Tag bookmark = findEntry(entry.tagId, (byte) 6);
                if (bookmark != null) {
                    bookmark.iconId = checksum;
                    AppStorage.writeRecord("bookmarks", bookmark.slot, Tag.toBytes(bookmark));
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Adds five built-in bookmarks, each with a fixed tag id, a localized label and an optional
     * bundled icon. Each is written straight into the bookmarks store, which is created if needed,
     * and appended to list. An exception stops the loop, leaving only the entries added so far.
     */
    private static final void createDefaultBookmarks(Vector list) {
        long now = System.currentTimeMillis();
        byte[][] tagIds = new byte[][]{{-127, -127, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {-128, -63, -16, 88, 53, 0, 0, 0, 0, 2, 46, 0, 0, 0, 0, 0},
                {-128, 65, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, -128, 0, 0},
                {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0},
                {-127, -127, -12, 40, 60, 0, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0}};
        String[] labels = new String[]{AppStorage.getString("default_bookmarks1"),
                AppStorage.getString("default_bookmarks2"), AppStorage.getString("default_bookmarks3"),
                AppStorage.getString("default_bookmarks4"), AppStorage.getString("default_bookmarks5")};
        String[] iconPaths = new String[]{"/cvmo6.png", "/myid2793.png", "/cvmo11.png", "/cvmo64.png",
                "/sbb016.png"};
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("bookmarks", true);

            for (byte index = 0; index < 5; ++index) {
                Tag bookmark;
                (bookmark = new Tag(tagIds[index], now, -1, (byte) 6)).setLabel(labels[index]);
                byte[] iconData;
                if ((iconData = AppStorage.readResource(iconPaths[index])) != null) {
                    attachThumbnail(iconData, bookmark);
                }

                bookmark.bookmarked = true;
                bookmark.type = 6;
                byte[] recordData = Tag.toBytes(bookmark);
                bookmark.slot = store.addRecord(recordData, 0, recordData.length);
                list.addElement(bookmark);
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }

        }

    }

    /**
     * Runs only when the version bytes in settings record 4 differ from the accessor's. Four
     * listed bookmarks are removed if their iconId is 0, the version is rewritten, and the
     * defaults are recreated if the first default label is missing. Every path returns true.
     */
    private final boolean initDefaults() {
        byte[] storedVersion = AppStorage.readRecord("settings", 4);
        if (AppStorage.bytesEqual(storedVersion, this.accessor.getVersionBytes())) {
            return true;
        } else {
            byte[][] obsoleteIds = new byte[][]{{-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0},
                    {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 24, 0, 0},
                    {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 40, 0, 0},
                    {-127, 1, -23, 43, 32, 0, 0, 0, 0, 0, 0, 0, 0, 48, 0, 0}};

            for (int index = 0; index < 4; ++index) {
                Tag obsolete;
                if ((obsolete = findEntry(obsoleteIds[index], (byte) 6)) != null && obsolete.iconId == 0) {
                    AppStorage.deleteRecord("bookmarks", obsolete.slot);
                    bookmarks.removeElement(obsolete);
                }
            }

            AppStorage.writeRecord("settings", 4, this.accessor.getVersionBytes());
            if (findEntry(AppStorage.getString("default_bookmarks1"), (byte) 6) != null) {
                return true;
            } else {
                createDefaultBookmarks(bookmarks);
                return true;
            }
        }
    }

    /**
     * Full-screen view of a single entry: its label, two strings derived from the tag id, a
     * rendered image with the thumbnail on top, and a marker sprite frame.
     */
    public final class DetailView
            extends Canvas
            implements CommandListener {

        private Command detailsCommand;
        private Tag entry;
        private String titleText;
        private String subtitleText;
        private Image infoImage;
        private Font font;
        public Image scaledThumb;
        public final BookmarkBrowser owner;

        public DetailView() {
            this.owner = BookmarkBrowser.this;
            this.detailsCommand = new Command(AppStorage.getString("details"),
                    Command.OK, 1);
        }

        /**
         * Layout runs top to bottom. The image height is what remains after the bold label and
         * three small-font lines.
         */
        public final void paint(Graphics graphics) {
            if (this.font == null) {
                this.font = Font.getDefaultFont();
            }

            int y = 0;
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            graphics.setFont(this.font);
            graphics.drawString(this.entry.label, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += this.font.getHeight();
            this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(this.font);
            int imageHeight = this.getHeight() - (y + 3 * this.font.getHeight());
            this.infoImage = Tag.renderThumb(this.entry, imageHeight);
            Image thumbnail;
            // The thumbnail is scaled to the box between QrRenderer.startPoint and endPoint and
            // drawn centred on the rendered image.
            if (this.entry.iconId != 0 && (thumbnail = this.owner.getThumbnail(this.entry.iconId)) != null) {
                this.scaledThumb = ImageScaler.scaleImage(thumbnail, QrRenderer.endPoint.width - QrRenderer.startPoint.width,
                        QrRenderer.endPoint.height - QrRenderer.startPoint.height);
                Graphics thumbGraphics = this.infoImage.getGraphics();
                thumbGraphics.drawImage(this.scaledThumb, thumbGraphics.getClipWidth() >> 1, thumbGraphics.getClipHeight() >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }

            graphics.drawString(this.titleText, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += this.font.getHeight() + 4;
            graphics.drawImage(this.infoImage, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += this.infoImage.getHeight();
            if (BookmarkBrowser.markerSprite != null) {
                BookmarkBrowser.markerSprite.setVisible(true);
                BookmarkBrowser.markerSprite.setPosition(0, y);
                // Frame 0 or 1 of the shared sprite is chosen by LicenseKey.hasFlag on the tag id.
                BookmarkBrowser.markerSprite.setFrame(LicenseKey.hasFlag(this.entry.tagId) ? 0 : 1);
                BookmarkBrowser.markerSprite.paint(graphics);
            }

            graphics.drawString(this.subtitleText, this.getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }

        /**
         * The tag id is split by LicenseKey into the title and subtitle, both upper-cased. The
         * view then shows itself, so repeated calls while paging just refresh it.
         */
        public final void setEntry(Tag newEntry) {
            this.scaledThumb = null;
            StringBuffer titleBuffer = new StringBuffer();
            StringBuffer subtitleBuffer = new StringBuffer();
            LicenseKey.splitLicenseParts(newEntry.tagId, titleBuffer, subtitleBuffer);
            this.titleText = titleBuffer.toString().toUpperCase();
            this.subtitleText = subtitleBuffer.toString().toUpperCase();
            this.entry = newEntry;
            this.addCommand(BookmarkBrowser.backCommand);
            this.addCommand(Tag.gotoCommand);
            this.setCommandListener(this);
            this.owner.accessor.getInstance().setScreen(this);
        }

        /**
         * BACK reselects the shown entry in the browser, so the list cursor follows any paging
         * done here. Every other command goes to the browser with this view as the displayable.
         */
        public final void commandAction(Command command, Displayable displayable) {
            if (command.getCommandType() == Command.BACK) {
                this.owner.select(true, this.entry);
                this.owner.accessor.getInstance().setScreen(null);
            } else {
                BookmarkBrowser.instance.commandAction(command, displayable);
            }

            this.repaint();
        }

        /**
         * LEFT and RIGHT page through the list that matches the entry's type, and stop at the
         * first and last entry. FIRE sends detailsCommand through commandAction on to the browser.
         */
        public final void keyPressed(int keyCode) {
            Vector list = null;
            if (this.entry.type == 6) {
                list = BookmarkBrowser.bookmarks;
            } else if (this.entry.type == 5) {
                list = BookmarkBrowser.history;
            } else if (this.entry.type == 8) {
                list = BookmarkBrowser.scanlist;
            }

            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.LEFT) {
                if (list != null && list.firstElement() != this.entry) {
                    this.setEntry((Tag) list.elementAt(list.indexOf(this.entry) - 1));
                    this.repaint();
                    return;
                }
            } else if (gameAction == Canvas.RIGHT) {
                if (list != null && list.lastElement() != this.entry) {
                    this.setEntry((Tag) list.elementAt(list.indexOf(this.entry) + 1));
                    this.repaint();
                    return;
                }
            } else {
                switch (gameAction) {
                    case Canvas.FIRE:
                        this.commandAction(this.detailsCommand, this);
                }
            }

        }
    }
}
