package org.ixvatec.violinpracticepartner.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.ixvatec.violinpracticepartner.PracticePartnerApplication;
import org.ixvatec.violinpracticepartner.catalog.CatalogEntry;
import org.ixvatec.violinpracticepartner.catalog2.ProductRepository;
import org.ixvatec.violinpracticepartner.service.DownloadService;

public class DownloadQueue {
    /**
     * The context used to build the service intent
     */
    private Context context = null;
    /**
     * The connection to the service
     */
    private DownloadConnection connection = null;
    /**
     * The entities to be downloaded
     */
    private List<CatalogEntry> pending = null;
    /**
     * The binder to the service
     */
    private DownloadService.DownloadBinder binder = null;
    private static DownloadQueue instance = null;
    public static DownloadQueue getInstance() {
        if (instance == null)
            instance = new DownloadQueue(PracticePartnerApplication.applicationContext);
        return instance;
    }
    /**
     * Create a download queue in the given context
     * @param context
     *             A context in which to create it
     */
    public DownloadQueue(Context context) {
        this.context = context;
        this.pending = new ArrayList<CatalogEntry>();
    }
    /**
     * Add a CatalogEntry to the queue of items to download
     * @param e
     *             The CatalogEntry to be downloaded
     */
    public void enqueue(CatalogEntry e) {
        if (connection == null) {
            Intent binding = new Intent(context, DownloadService.class);
            connection = new DownloadConnection();
            PracticePartnerApplication.applicationContext.bindService(binding, connection, Context.BIND_AUTO_CREATE);
            pending.add(e);
        }
        else if (binder == null) {
            pending.add(e);
        }
        else {
            binder.enqueueDownload(e);
        }
    }

    /**
     * Enqueue all purchased products that still need downloading
     * @return -1 if the product details have not been loaded yet,
     * otherwise the number of items enqueued
     */
    public int enqueueAllDownloadable() {
        if (PurchaseManager.getInstance().getProductDetails() == null)
            return -1;
        List<CatalogEntry> products = ProductRepository.getInstance().getAvailableProducts();

        for (CatalogEntry product : products)
            enqueue(product);

        return products.size();
    }

    /**
     * An object to manage the connection to the DownloadService
     */
    private class DownloadConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            binder = (DownloadService.DownloadBinder) service;
            while (pending.size() > 0) {
                binder.enqueueDownload(pending.get(0));
                pending.remove(0);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) { }
    }
}
