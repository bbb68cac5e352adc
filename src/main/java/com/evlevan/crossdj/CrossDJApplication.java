package com.evlevan.crossdj;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.db.CrossCollectionController;
import com.evlevan.crossdj.db.CrossSessionManager;

/**
 * The app: registers the factories of the collection controller and the session manager with the
 * app's own classes, creates the store manager, and keeps the automix state for the screens.
 */
public class CrossDJApplication extends MvApplication {

    public static InAppBillingManager iabManager;

    public AutomixEngine automixEngine = new AutomixEngine();

    @Override
    public void onCreate() {
        super.onCreate();
        MvCollectionController.setFactory(new CrossCollectionController.CrossCollectionControllerFactory());
        SessionManager.setFactory(new CrossSessionManager.CrossSessionManagerFactory());
        iabManager = new InAppBillingManager(this);
        MixSession.registerModeListener(automixEngine);
    }
}
