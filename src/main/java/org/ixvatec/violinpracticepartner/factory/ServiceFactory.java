/*
 * Creates the app's service implementations behind their declared return types, so callers depend
 * only on those types. One shared factory is created lazily on the first getInstance call and
 * reused after that. Each create method builds a new object on every call and passes the Android
 * Context to the services that take one.
 */
package org.ixvatec.violinpracticepartner.factory;

import android.content.Context;

import org.ixvatec.violinpracticepartner.services.AudioFormatChecker;
import org.ixvatec.violinpracticepartner.services.FormatFilter;
import org.ixvatec.violinpracticepartner.services.HandsRepository;
import org.ixvatec.violinpracticepartner.services.HandsStore;
import org.ixvatec.violinpracticepartner.services.MetadataLoader;
import org.ixvatec.violinpracticepartner.services.MetadataMerger;
import org.ixvatec.violinpracticepartner.services.TrackPathProvider;
import org.ixvatec.violinpracticepartner.services.TrackPathResolver;

public class ServiceFactory {
    private static ServiceFactory instance;

    /**
     * The first call creates the factory, and every later call returns that same object.
     */
    public static ServiceFactory getInstance(){
        if(instance==null){
            instance = new ServiceFactory();
        }
        return instance;
    }

    public FormatFilter createFormatFilter(Context context){
        return new AudioFormatChecker(context);
    }

    public MetadataMerger createMetadataMerger(Context context){
        return new MetadataLoader(context);
    }

    /**
     * The only service built without a Context.
     */
    public TrackPathProvider createTrackPathProvider(){
        return new TrackPathResolver();
    }

    public HandsStore createHandsStore(Context context){
        return new HandsRepository(context);
    }

}
