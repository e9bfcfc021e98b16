package jp.obdeTia;

import play_billing.purchase.Purchase;

/**
 * The launcher: builds this build's settings and the game object, then starts the app context with the ad
 * controller, after which the frame loop runs.
 */
public class MainActivity extends NormalAppActivity {

    @Override
    public void setupViews() {
        AppConfig config = new AppConfig();
        config.designWidth = 640;
        config.designHeight = 960;
        config.frameRate = 60;
        config.maxTouches = 5;
        // stageCount, stageOrder and both rows of stageNames must agree on two stages.
        config.stageCount = 2;
        config.stageOrder = new int[] {0, 1};
        config.stageNames = new String[][] {{"ステージ1", "ステージ2"}, {"Stage 1", "Stage 2"}};
        config.titleJa = "オブデティア";
        config.titleEn = "obdeTia";
        config.scoreUnitJa = "点";
        config.scoreUnitEn = "pts";
        config.saveKey = "obdeTia";
        config.appName = "obdeTia";
        config.trackingId = "UA-00000000-0";
        config.label = "obdeTia";
        config.shareUrl = "https://play.google.com/store/apps/details?id=jp.obdeTia";
        config.shareFooter = config.shareUrl;
        config.scoreKeyA = 3;
        config.scoreKeyB = 7;
        // The config must be set before initialize, which reads it.
        appManager.config = config;
        appManager.game = new Analytics();
        // The game object must be set before initialize so that the context can bind it.
        appManager.initialize(PlaceholderScene.class, this, new AdController2());
        // Only after initialize, because loadSounds needs the sound manager it sets up.
        appManager.game.loadSounds();
        // The shop: one item, ID01 (store id "id01"), the ad removal, default price 120. Loading it reads the owned flag
        // from its save file and binds the Play billing service; the Purchase becomes the context's primaryListener.
        Purchase shop = new Purchase(appManager);
        shop.itemCount = 1;
        shop.productIds = new String[] {"ID01"};
        shop.itemValues = new int[] {1};
        shop.purchaseDataMap.put("ID01", new Purchase._PurchaseData("ID01", 120, null, null, null, null, null, null, null, null, null, null, null, null));
        shop.loadItemPrices();
        // Set once the shop is loaded, before the ads start.
        appManager.ready = true;
        // This build has no opening, so it is over as the loop starts: the ads start and fetch their weights.
        appManager.adController.onOpEnded();
    }
}
