/*
 * Camera viewfinder screen that takes a still frame and hands it to an ImageScanner for decoding.
 * The constructor adds the commands, starts the camera through changeState, then launches a worker
 * thread that sleeps on this object's monitor. Key presses, the search and cancel commands, and
 * shutdown wake it with notifyAll. Once awake in state 2 (preview running), the worker takes a
 * snapshot, crops it to a centred square and switches to a StatusCanvas. Scan outcomes come back
 * through handleEvent, which updates that view and plays tones. The byte field state is set at the
 * end of changeState and decides what paint draws and whether a wake-up leads to a capture.
 */
package unnamed;

import com.ixbemex.Dumper;
import com.ixbemex.MobileAccessor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class SnapshotCanvas extends Canvas implements CommandListener,PlayerListener,Runnable{
    /**
     * Static, so the last typed digits are shared by every instance; the worker clears it at the
     * start of each capture.
     */
    private static final StringBuffer keyBuffer=new StringBuffer();
    public static final Command searchCommand=new Command(AppStorage.getString("search_command"),Command.OK,1),
    enterCodeCommand=new Command(AppStorage.getString("enter_code_command"),Command.SCREEN,3),
    settingsCommand=new Command(AppStorage.getString("settings_command"),Command.SCREEN,4);
    public Player player;
    public  VideoControl videoControl;
    public  Vector formats;
    public String encoding;
    private int width,height;
    /**
     * Screen state as set by changeState: -1 while the camera is being started, 2 during preview,
     * 3 after a capture, and 4 to 7 for the later result and error steps.
     */
    public byte state;
    /**
     * Set by the 9632 key sequence and consumed once by handleEvent event 7, which clears it
     * again.
     */
    private boolean dumpRequested;
    public final Image snapshotImage;
    public final Graphics snapshotGraphics;
    public  ImageBuffer snapshot;
    private final String waitText=AppStorage.getString("wait");
    public boolean encodingsSelected;
    public StatusCanvas resultView;
    public final Thread worker;
    private FrameTimer timer;
    public final MobileAccessor accessor;
    /**
     * Value of the video.snapshot.encodings system property; the constructor refuses to build the
     * canvas without it.
     */
    public final String encodings;
    /**
     * Display target and listener given to VideoControl and Player; set to this in the constructor
     * before the camera is started.
     */
    public SnapshotCanvas listener;
    /**
     * Loop flag for run; shutdown clears it.
     */
    public boolean running;
    public ImageScanner processor=new ImageScanner(this);
    private final byte[] failureTone;
    private final byte[] successTone;
    /**
     * The encodings check runs before any command is added or the camera is touched, so a device
     * without snapshot support fails early with IllegalAccessException. The worker is started
     * last, after changeState(-1) has tried to open the camera, and stays null until then, so
     * handleEvent ignores events during construction.
     */
    public SnapshotCanvas(final MobileAccessor parent) throws IllegalAccessException{
        // tone sequences played after a failed and a successful scan
        failureTone=new byte[]{-2,1,-3,35,-5,0,60,5,55,15,-6,0,-7,0};
        successTone=new byte[]{-2,1,-3,35,-5,0,70,5,-1,3,75,15,-6,0,-7,0};
        accessor=parent;
        // Records the current size in width and height before paint or minSide can read them.
        sizeChanged(getWidth(),getHeight());
        snapshotImage=Image.createImage(getWidth(),getHeight());
        snapshotGraphics=snapshotImage.getGraphics();
        // Starts the offscreen image as an all-white area.
        snapshotGraphics.setColor(0x00FFFFFF);
        snapshotGraphics.fillRect(0,0,snapshotGraphics.getClipWidth(),snapshotGraphics.getClipHeight());
        setCommandListener(this);
        if((encodings=System.getProperty("video.snapshot.encodings"))==null||encodings.length()==0)throw new IllegalAccessException();
        addCommand(MobileAccessor.exitCommand);
        addCommand(enterCodeCommand);
        addCommand(settingsCommand);
        addCommand(MobileAccessor.aboutCommand);
        addCommand(MobileAccessor.helpCommand);
        addCommand(BookmarkBrowser.bookmarksCommand);
        addCommand(BookmarkBrowser.historyCommand);
        addCommand(accessor.sendCommand);
        BookmarkBrowser.show((byte)6, accessor);
        listener=this;
        changeState((byte)-1,null);
        worker=new Thread(this);
        worker.start();
    }
    /**
     * Keeps width and height in step with the canvas; paint clears this area and minSide bounds
     * the preview cell size.
     */
    public final void sizeChanged(final int w,final int h){
        super.sizeChanged(w,h);
        width=w;
        height=h;
    }
    /**
     * Runs each time the canvas is shown. It creates the tone timer when settings[3] is 0 and
     * stops it when it is 1, restarts or resumes the camera, and shows the scan list command only
     * when settings[1] is 0. If the player is already started, changeState(-1) throws
     * IllegalStateException and the state is set to 2 directly instead.
     */
    public final void showNotify(){
        try{
            if(timer==null&&accessor.settings[3]==0)timer=new FrameTimer();
            else if(timer!=null&&accessor.settings[3]==1){
                timer.stop();
                timer=null;
            }
        }catch(final Exception ignored){}
        try{
            changeState((byte)-1,null);
        }catch(final Exception ignored){
            changeState((byte)2,null);
        }
        if(accessor.settings[1]==0)addCommand(BookmarkBrowser.scanlistCommand);
        else removeCommand(BookmarkBrowser.scanlistCommand);
        super.showNotify();
    }
    /**
     * In states -3 and -1 the screen is white with the wait text centred; in every other state it
     * is only cleared white, since the video is drawn by the VideoControl in direct video mode.
     */
    public final void paint(final Graphics g){
        switch(state){
            case -3:
            case -1:
                g.setColor(0x00FFFFFF);
                g.fillRect(0,0,width,height);
                g.setColor(0x00000000);
                g.drawString(waitText,g.getClipWidth()>>1,g.getClipHeight()>>1,Graphics.HCENTER|Graphics.BASELINE);
                return;
        }
        g.setColor(0x00FFFFFF);
        g.fillRect(0,0,getWidth(),getHeight());
    }
    /**
     * Key 5, FIRE or key code -26 wake the worker to take a snapshot. Other keys append their
     * digit to keyBuffer, which keeps at most the last five. Any key in state 5 interrupts the
     * worker first.
     */
    public final void keyPressed(final int key){
        repaint();
        if(state==5&&worker!=null)worker.interrupt();
        switch(key){
            case Canvas.KEY_NUM5:
                synchronized(this){notifyAll();}
                return;
        }
        try{
            if(getGameAction(key)==Canvas.FIRE||key==-26){
                synchronized(this){notifyAll();}
                return;
            }
        }catch(final Exception ignored){}
        // Evaluates to 5, the length of the longer key sequence; at five digits the oldest is
        // dropped before the new one is appended, so typing 1,8,2,3,3,7 leaves "82337".
        final int maxLength="82337".length()>"9632".length()?"82337".length():"9632".length();
        if(keyBuffer.length()==maxLength)keyBuffer.deleteCharAt(0);
        else if(keyBuffer.length()>maxLength)keyBuffer.setLength(maxLength);
        keyBuffer.append(digitValue(key));
        final String sequence=keyBuffer.toString();
        // With five digits the four-digit dump sequence is matched against the last four; a
        // shorter buffer must equal it exactly.
        if(sequence.length()==5){
            if(sequence.equals("82337")){
                // Toggles advanced mode and vibrates for 800 ms as confirmation.
                MainMenuForm.advancedMode=!MainMenuForm.advancedMode;
                Display.getDisplay(accessor).vibrate(800);
                return;
            }
            if(sequence.substring(1).equals("9632")){
                // Marks the next capture for dumping and wakes the worker so a snapshot is taken.
                dumpRequested=true;
                synchronized(this){notifyAll();}
                return;
            }
            return;
        }
        if(sequence.equals("9632")){
            dumpRequested=true;
            synchronized(this){notifyAll();}
        }
    }
    /**
     * Search wakes the worker for a capture. Cancel wakes it too, then restarts the preview,
     * falling back to state 2 when the player is already running. Navigation commands open the
     * bookmark, history, scan list, manual code entry or settings screens, and anything not
     * handled here goes to the accessor.
     */
    public final void commandAction(final Command pressed,final Displayable underlay){
        if(pressed==searchCommand){
            synchronized(this){notifyAll();}
            return;
        }
        if(pressed==MobileAccessor.cancelCommand){
            synchronized(this){notifyAll();}
            removeCommand(MobileAccessor.cancelCommand);
            try{
                changeState((byte)-1,null);
            }catch(final IllegalStateException ignored){
                changeState((byte)2,null);
            }
            return;
        }
        if(pressed==Alert.DISMISS_COMMAND){
            Display.getDisplay(accessor).setCurrent(this);
            return;
        }
        if(pressed==BookmarkBrowser.scanlistCommand){
            accessor.setScreen(BookmarkBrowser.show((byte)8,accessor));
            return;
        }
        if(pressed==BookmarkBrowser.historyCommand){
            accessor.setScreen(BookmarkBrowser.show((byte)5,accessor));
            return;
        }
        if(pressed==BookmarkBrowser.bookmarksCommand){
            accessor.setScreen(BookmarkBrowser.show((byte)6,accessor));
            return;
        }
        if(pressed==enterCodeCommand){
            final TagEditForm form=new TagEditForm(accessor);
            form.backCommand=BookmarkBrowser.cancelCommand;
            form.addCommand(form.backCommand);
            accessor.setScreen(form);
            return;
        }
        if(pressed==settingsCommand){
            accessor.showForm(MainMenuForm.STATE_LAYOUT_SETTINGS);
            return;
        }
        accessor.commandAction(pressed,underlay);
    }
    /**
     * Every wake-up from wait is checked against state, so a notify outside preview (state 2) does
     * nothing and the thread waits again. An interrupt ends wait early and is treated like a
     * notify.
     */
    public final void run(){
        running=true;
        new ImageBuffer(10,10);
        for(;running;){
            synchronized(this){
                try{
                    this.wait();
                }catch(final InterruptedException ignored){}
            }
            if(state!=2)continue;
            if(!running)break;
            // Clears typed digits so a key sequence cannot span two captures.
            keyBuffer.setLength(0);
            try{
                snapshot=null;
                byte[] payloadCopy;
                // Asks for the encoding picked in changeState; if the device rejects it, passing
                // null falls back to the platform default.
                try{
                    payloadCopy=videoControl.getSnapshot(encoding);
                }catch(final MediaException ignored){
                    payloadCopy=videoControl.getSnapshot(null);
                }
                snapshot=new ImageBuffer(payloadCopy);
                // Switches to the StatusCanvas before decoding, so later handleEvent calls have a
                // resultView to update.
                changeState((byte)3,null);
                final ScratchBuffer result=new ScratchBuffer();
                // crop the snapshot to a centred square
                int offsetX=0;
                int offsetY=0;
                int cropWidth=snapshot.width;
                int cropHeight=snapshot.height;
                // Takes the largest centred square: a 640x480 snapshot gives offsetX 80 and a
                // 480x480 crop, and a 480x640 one gives offsetY 80.
                if(cropWidth>cropHeight){
                    offsetX=(cropWidth-cropHeight)/2;
                    cropWidth=cropHeight;
                }else{
                    offsetY=(cropHeight-cropWidth)/2;
                    cropHeight=cropWidth;
                }
                // Divides the crop by the smallest whole factor that makes it no larger than the
                // shorter screen side, since (n-1)/m+1 is n/m rounded up. A 480 crop on a 240x320
                // screen gives 480/2 = 240, while a 200 crop gives 200/1 = 200.
                final int cellSize=cropWidth/((cropWidth-1)/minSide()+1);
                final ImageBuffer preview=new ImageBuffer(cellSize,cellSize);
                processor.init(snapshot,offsetX,offsetY,cropWidth,cropHeight,preview);
                // Runs between init and decode so a requested dump gets the snapshot together with
                // its crop rectangle.
                handleEvent((byte)7,new int[]{offsetX,offsetY,cropWidth,cropHeight});
                processor.decode(snapshot,preview,0,result);
                processor.release();
            }catch(final InterruptedException ignored){
            }catch(final SecurityException ignored){
                // Camera access was refused; an error alert is shown with the accessor as its
                // listener.
                final Alert alert=new Alert(AppStorage.getString("failure_notPermitted"),
                        AppStorage.getString("snapshot_security_failure"),null,
                        AlertType.ERROR);
                alert.setCommandListener(accessor);
                accessor.showAlert(alert);
            }catch(final Throwable error){
                error.printStackTrace();
                // Other failures restart the camera; if the player is still started this throws
                // and the state becomes 2 instead.
                try{
                    changeState((byte)-1,null);
                }catch(final IllegalStateException ignored){
                    changeState((byte)2,null);
                }
            }finally{
                // Drops the snapshot reference and requests garbage collection after every
                // attempt, successful or not.
                snapshot=null;
                System.gc();
            }
        }
    }
    /**
     * Closes the camera, then clears running and both interrupts and notifies the worker so its
     * wait returns and the loop ends. It also shuts down the ScanThread singleton and releases the
     * snapshot.
     */
    public final void shutdown(){
        if(player!=null){
            player.close();
            player=null;
            videoControl=null;
        }
        running=false;
        if(worker!=null)worker.interrupt();
        synchronized(this){notifyAll();}
        ScanThread.getInstance(MobileAccessor.instance).shutdown();
        releaseSnapshot();
    }
    /**
     * CLOSED clears the player and video control references; STARTED moves to preview state 2,
     * which adds the search command.
     */
    public final void playerUpdate(final Player source,final String event,final Object data){
        if(event.equals(PlayerListener.CLOSED)){
            videoControl=null;
            player=null;
            return;
        }
        if(event.equals(PlayerListener.STARTED))changeState((byte)2,null);
    }
    /**
     * Performs the side effects of entering a state, then records it in state and repaints
     * synchronously. In state -1 the early returns leave state unchanged. A started player makes
     * state -1 throw IllegalStateException, which the callers in showNotify, commandAction, run
     * and handleEvent catch by moving to state 2.
     */
    private void changeState(final byte newState,Object data) throws IllegalStateException{
        int index;
        Dimension candidate;
        String format;
        long freeMemory;
        switch(newState){
            case -1:
// The label lets the closed-player case break out of this block and fall through to creating a new
// player below.
fromWaiting:
                if(player!=null){
                    // An unrealized player is realized first; unrealized, realized and prefetched
                    // players are then started and the method returns. A started player is started
                    // again, and the exception tells the caller to go to state 2.
                    switch(player.getState()){
                        case Player.UNREALIZED:
                            try{
                                player.realize();
                            }catch(final Exception ignored){}
                            break;
                        case Player.REALIZED:
                        case Player.PREFETCHED:
                            break;
                        case Player.STARTED:
                            try{
                                player.start();
                            }catch(final Exception ignored){}
                            throw new IllegalStateException();
                        // For any other player state: if already waiting nothing is done;
                        // otherwise the old player is closed and dropped, the search command
                        // removed, and control falls through to building a fresh one.
                        default:
                            if(state==-1)return;
                            try{
                                player.close();
                                player.deallocate();
                                player=null;
                            }catch(final Exception ignored){}
                            videoControl=null;
                            removeCommand(searchCommand);
                            break fromWaiting;
                    }
                    try{
                        player.start();
                    }catch(final Exception ignored){}
                    return;
                }
                synchronized(this){
                    try{
                        // Tries capture locators in a fixed order until one is accepted. If none
                        // is, player stays null, realize fails, and the Throwable handler shows
                        // the error alert.
                        try{player=Manager.createPlayer("capture://image");}catch(final MediaException ignored){
                            try{player=Manager.createPlayer("capture://video");}catch(final MediaException ignored2){
                                try{player=Manager.createPlayer("capture://camera");}catch(final MediaException ignored3){
                                    try{player=Manager.createPlayer("capture://devcam0");}catch(final MediaException ignored4){
                                        try{player=Manager.createPlayer("capture://devcam1");}catch(final MediaException ignored5){}
                                    }
                                }
                            }
                        }
                        player.realize();
                        videoControl=(VideoControl)player.getControl("VideoControl");
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,listener);
                        player.addPlayerListener(listener);
                        // Full screen is preferred; if refused, the video is centred by halving
                        // the difference between canvas and video sizes.
                        try{
                            videoControl.setDisplayFullScreen(true);
                        }catch(final Exception ignored){
                            videoControl.setDisplayLocation(getWidth()-videoControl.getDisplayWidth()>>1,getHeight()-videoControl.getDisplayHeight()>>1);
                        }
                        videoControl.setVisible(true);
                        player.start();
                        // Chooses the snapshot encoding only once per canvas. formats alternates
                        // Dimension and format string, hence the step of 2. Every pair whose raw
                        // size at two bytes per pixel fits in free memory and that has one side of
                        // 320 replaces the previous choice, so the last match wins; 320x240 needs
                        // 153600 bytes. If none matches, encoding stays null.
                        if(!encodingsSelected){
                            formats=parseEncodings(encodings);
                            freeMemory=Runtime.getRuntime().freeMemory();
                            for(index=0;index<formats.size();index+=2){
                                candidate=(Dimension)formats.elementAt(index);
                                format=(String)formats.elementAt(index+1);
                                if(candidate.width*candidate.height*2<=freeMemory
                                        &&(candidate.width==320||candidate.height==320))
                                    encoding=format;
                            }
                            encodingsSelected=true;
                        }
                    }catch(final Throwable error){
                        try{
                            player.close();
                            videoControl=null;
                            player=null;
                        }catch(final Exception ignored){}
                        changeState((byte)6,error);
                    }
                }
                break;
            case 2:
                addCommand(searchCommand);
                videoControl.setVisible(true);
                break;
            case 3:
                // A new result view is made current for each capture; states 4, 5 and 7 forward to
                // this view and need it to exist.
                resultView=new StatusCanvas();
                accessor.setScreen(resultView);
                break;
            case 4:
                resultView.setState((byte)1,data);
                break;
            case 5:
                resultView.setState((byte)0,null);
                break;
            case 6:
                // Uses the exception class name as title and its message as text. If data is null
                // or not a Throwable, the cast or call fails and a generic message is shown
                // instead.
                final Alert alert=new Alert(AppStorage.getString("failure"));
                try{
                    final Throwable error=(Throwable)data;
                    error.printStackTrace();
                    alert.setTitle(error.getClass().getName());
                    alert.setString(error.getMessage());
                }catch(final Exception ignored){
                    alert.setString(AppStorage.getString("failure_undefined"));
                }
                alert.setType(AlertType.ERROR);
                alert.setCommandListener(this);
                accessor.showAlert(alert);
                break;
            case 7:
                resultView.setState((byte)2,null);
                break;
        }
        state=newState;
        repaint();
        serviceRepaints();
    }
    /**
     * Receives scan events and does nothing until the worker exists. Event 1 is a result, 2 a
     * failure, 8 a feedback image and 3 a camera restart; 4 and 7 are handled below.
     */
    public final void handleEvent(final byte event,final Object data){
        if(worker==null)return;
        switch(event){
            case 1:
                final int resultType;
                // Only result types 0, 1 and 4 count as a success; any other type is handled as a
                // failure.
                if((resultType=((ScratchBuffer)data).type)!=1&&resultType!=0&&resultType!=4){
                    handleEvent((byte)2,data);
                    return;
                }
                if(MobileAccessor.instance.settings[3]==0)timer.play(successTone);
                // With settings[1] at 0, results other than type 1 are also loaded into the
                // bookmark browser.
                if(accessor.settings[1]==0&&resultType!=1)BookmarkBrowser.instance.loadData(((ScratchBuffer)data).data);
                resultView.setState((byte)1,data);
                return;
            case 2:
                if(MobileAccessor.instance.settings[3]==0)timer.play(failureTone);
                resultView.setState((byte)0,null);
                return;
            case 8:
                resultView.renderFeedback((ImageBuffer)data);
                return;
            // Returns to the camera, with state 2 as fallback when the player is still started.
            case 3:
                try{
                    changeState((byte)-1,null);
                }catch(final IllegalStateException ignored){
                    changeState((byte)2,null);
                }
                return;
            case 4:
                resultView.setState((byte)3,null);
                return;
            case 7:
                // Runs once per 9632 sequence. The dumper class is loaded by name first, and any
                // failure, including its absence, is swallowed before the flag is cleared.
                if(dumpRequested){
                    try{
                        Class.forName("com.ixbemex.Dumper").newInstance();
                        Dumper.saveCapture(snapshot,(int[])data);
                    }catch(final Throwable ignored){}
                    dumpRequested=false;
                }
                return;
        }
    }
    /**
     * Shorter canvas side, the upper bound for the preview cell size in run.
     */
    private int minSide(){
        return Math.min(width,height);
    }
    private void releaseSnapshot(){
        snapshot=null;
        System.gc();
    }
    /**
     * Splits a space-separated list of entries and returns a Vector of pairs: a Dimension from the
     * width and height parameters, followed by the entry string. Entries without "width" are
     * skipped. For "encoding=jpeg&width=640&height=480 encoding=png&width=320&height=240" it
     * yields Dimension(640,480), the first entry, Dimension(320,240) and the second entry.
     */
    private static Vector parseEncodings(final String encodingsValue){
        final Vector formats=new Vector();
        if(encodingsValue==null)return formats;
        String remaining=encodingsValue;
        int locationIndex;
        while(remaining!=null&&(locationIndex=remaining.indexOf("encoding"))!=-1){
            final int last;
            final String entry;
            if((last=remaining.indexOf(' '))!=-1){
                entry=remaining.substring(locationIndex,last);
                remaining=remaining.substring(last+1);
            }else{
                entry=remaining;
                remaining=null;
            }
            final int widthIndex;
            if((widthIndex=entry.indexOf("width"))==-1)continue;
            final String format=new String(entry);
            // Appending '&' gives the last parameter a terminator: "width=640&height=480&" yields
            // the text between '=' and the first '&', "640".
            final String pixelsPart=entry.substring(widthIndex)+'&';
            final int lastParamIndex=pixelsPart.indexOf('&');
            final String widthValue=pixelsPart.substring(pixelsPart.indexOf('=')+1,lastParamIndex);
            String heightValue=entry.substring(entry.indexOf("height"))+'&';
            final int endIndex=heightValue.indexOf('&');
            heightValue=heightValue.substring(heightValue.indexOf('=')+1,endIndex);
            // A missing height or a non-numeric value makes substring or parseInt throw, which
            // reaches the error handler in changeState.
            final int imageHeight=Integer.parseInt(heightValue);
            final int imageWidth=Integer.parseInt(widthValue);
            formats.addElement(new Dimension(imageWidth,imageHeight));
            formats.addElement(format);
        }
        return formats;
    }
    /**
     * Maps the characters '0' to '9' to their values, since MIDP number key codes equal those
     * character codes; anything else gives -1.
     */
    private static final int digitValue(final int keyCode){
        switch(keyCode){
            case '0':return 0;
            case '1':return 1;
            case '2':return 2;
            case '3':return 3;
            case '4':return 4;
            case '5':return 5;
            case '6':return 6;
            case '7':return 7;
            case '8':return 8;
            case '9':return 9;
            default:return -1;
        }
    }
}
