/*
 * Background worker that fetches a label and optional thumbnail from the server for each Tag in a
 * list and stores the results. run reads server settings from the owner's accessor. For each tag
 * it builds a signed URL, downloads the response, updates the tag's label, flags and icon, and
 * saves it to list 5 or 6. Mode 3 instead works on a copy saved into list 8 and skips that final
 * save. cancel stops the loop before the next tag and clears the owner's items; if any tag failed,
 * one alert is shown at the end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class TagFetchThread extends Thread {

    private final Vector tags;

    private final byte mode;
    
    private final byte action;

    /**
     * Volatile so a cancel from another thread is seen by the loop before the next tag.
     */
    private volatile boolean running;

    public final BookmarkBrowser owner;

    public TagFetchThread(BookmarkBrowser owner, Vector tags,
        byte action, byte mode)
    {        
        this.owner = owner;
        this.mode = mode;
        this.action = action;
        this.tags = tags;
        running = true;
    }

    public final void cancel() {
        running = false;
        owner.items.removeAllElements();
    }

    public final void run() {

        StringBuffer ctype = new StringBuffer();
        byte [] config = owner.accessor.getSettings();
        byte [] appId = AppStorage.getString("app_id").getBytes();
        byte [] version = owner.accessor.getVersionBytes();
    
        // The server domain comes from config[4]; the request is signed as encrypted when
        // config[5] is 0.
        String domain = AppStorage.getDecodedUrl(config[4]);
        boolean encrypted = config[5] == 0;

        String output = null;
        Tag temp = null;
        boolean failed = false;
        Enumeration e = tags.elements();
        while (e.hasMoreElements() && running) {
            Tag t = (Tag) e.nextElement();
            
         
            // In mode 2, tags already loaded are skipped, and with action 5, so are tags already
            // saved in list 6.
            if ((mode == 2 && (t.flags & Tag.FLAG_LOADED) != 0) ||
                (action == 5 && mode == 2 && 
                BookmarkBrowser.findEntry(t.tagId, (byte)6)!= null))continue;
            // In mode 3, a tag not already in list 8 is copied there and saved first; if that save
            // fails, the tag is skipped and counted as a failure.
            if (mode == 3 && !(t.type==8)) {
                temp = t.duplicate((byte)8);
                try {
                    BookmarkBrowser.saveEntry(temp,(byte) 8);
                }
                catch (Exception r){
                    failed = true;
                    continue;
                }
            }
            else{
                temp = t;
            }
            
            long time = System.currentTimeMillis();
            try {
                // LOADING is set before the request, so the row shows progress while it waits.
                temp.setFlags(Tag.FLAG_LOADING);
               
                byte [] response = AppStorage.fetchHttp(UrlSigner.buildSignedUrl(
                        domain,t.kind,time,version,temp.tagId,
                        appId,mode,encrypted),ctype);
                // The content type left in ctype is read, then cleared for the next tag.
                output = ctype.toString();
                ctype.delete(0, ctype.length());
                String label = null;
                // This type carries a label line, a newline, then image bytes.
                if(output.equals("cvma/title+png") ){
                        // Scans to the first newline; a response without one runs past the end and
                        // lands in the outer catch, which marks the tag failed.
                        for(int i = 0;;i++){
                            if( response[i] != '\n'){
                                continue;
                            }
                            byte[] labelBytes = new byte[i];
                            System.arraycopy(response, 0, 
                                    labelBytes, 0, labelBytes.length);
                            label = new String(labelBytes);
                            i++;
                            try{
                            // Images over 10000 bytes are replaced by the default icon; errors
                            // while attaching the thumbnail are ignored.
                            if((response.length - i) > 10000){
                                temp.setIconIndex(Tag.defaultIconId);
                            }
                            else{
                                byte[] image = new byte[response.length - i];
                            
                                System.arraycopy(response, i, 
                                        image, 0, image.length);
                                BookmarkBrowser.attachThumbnail(image, temp);
                            }
                            }
                            catch(Exception aob){}
                            break;
                        }
                }
                else label = new String(response);
                // Labels longer than 20 characters count as a failed fetch.
                if(label.length() > 20){
                    temp.setFlags(Tag.FLAG_FAILED);
                    failed = true;
                    continue;
                }
                temp.setLabel(label);
                temp.setFlags(Tag.FLAG_LOADED);
                
                // Outside mode 3, the tag is saved to list 5 if its type is 5, otherwise to list
                // 6.
                if (mode != 3) {
                    
                    
                     BookmarkBrowser.saveEntry(
                             temp, (temp.type==5)?(byte)5 :(byte)6);
                     
                }
                try{
                    // A short pause between requests.
                    Thread.yield();
                    Thread.sleep(50);
                }
                catch (Exception e2){}
            }
            catch (Exception ioe) {
                // Any error marks the current tag failed and the loop continues.
                if(temp != null)temp.setFlags(Tag.FLAG_FAILED);
                failed = true;
            }
        }
        // Failures are reported once, after all tags are tried, with a two-second alert.
        if (failed) {
            System.err.println("EEP couldn't get all the taggs");
            Alert a = new Alert(
                    AppStorage.getString("failure"), AppStorage.getString("impossible_fetch_msg"), null, AlertType.ALARM);
            a.setTimeout(2000);
            owner.accessor.getInstance().showAlert(a);
        }
    }

}
