package jp.obdeTia;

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
        config.scoreKeyA = 3;
        config.scoreKeyB = 7;
        appManager.config = config;
        appManager.game = new Analytics();
        appManager.initialize(PlaceholderScene.class, this, new AdController2());
        appManager.ready = true;
    }
}
