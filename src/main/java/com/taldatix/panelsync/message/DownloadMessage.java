package com.taldatix.panelsync.message;

import java.io.File;
import java.net.URL;

import org.quanodor.appkit.AppKitMessage;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * Requests a download of url into targetDirectory; the delegate receives the local file with an
 * invalidated flag, or a failure reason.
 */
public final class DownloadMessage implements AppKitMessage<DownloadMessage.Delegate> {
    
    public static Type TYPE = new Type();

    /**
     * public union type that works like java's instanceof for this message.
     */
    public static final class Type implements Condition, Cast<DownloadMessage> {
        @Override
        public boolean is(AppKitMessage message) {
            final Class c = message.getClass();
            return DownloadMessage.class == c;
        }

        @Override
        public DownloadMessage as(AppKitMessage message) {
            // Returns null for other message types.
            if (is(message)) {
                return (DownloadMessage) message;
            }
            else {
                return null;
            }
        }

        
    }

    /**
     * receives the result of a download.
     *
     * @see DownloadMessage
     */
    public interface Delegate extends AppKitMessageDelegate {
    	
    	/**
    	 *   
    	 * @param file the local file that was downloaded. 
    	 */
    	void downloaded(File file, boolean invalidated);
    	
    	void failure(String reason);
    	
    }

    /**
    * the url to download
    *
    */
    private final URL url;

    /**
    * the target local directory for the file to be downloaded to. 
    *
    */
    private final File targetDirectory;

    @Override
    public Class<Delegate> getDelegateClass() {
        return Delegate.class;
    }
    
    public File getTargetDirectory() {
        return this.targetDirectory;
    }
    
    public URL getUrl() {
        return this.url;
    }
    
    @Override
    public String toString() {
        // Prints both fields; either one prints as "null" when it was null at construction.
        return String.format("%s(url=%s, targetDirectory=%s)", name(), getUrl(), getTargetDirectory());
    }

    /**
     *
     * @param url the url to download
     * @param targetDirectory the target local directory for the file to be downloaded to. 
     */
    public DownloadMessage(URL url, File targetDirectory) {
        // Neither argument is checked, so null values are stored as given.
        this.url = url;
        this.targetDirectory = targetDirectory;
    }

    @Override
    public Delegate cast(AppKitMessageDelegate delegate) {
        // Returns null when the delegate does not implement Delegate.
        if (delegate instanceof Delegate) {
            return (Delegate) delegate;
        }
        else {
            return null;
        }
    }

    @Override
    public String name() {
        return "Download";
    }

}
