/*
 * Fetches ad lists, ad icons and server settings over HTTP and applies them to the shared
 * GameContext. Each public request method stores a request tag (and for icons an icon name) on the
 * instance, then either posts name/value pairs through Analytics.HttpRequest or downloads a file
 * in an AsyncTask. The completion handlers dispatch on that stored tag to parse the reply and fill
 * titleAds, adApps or titleUpper, queue dialogs, or hand server values to the game. Because the
 * tag is read only when the reply arrives, one instance carries one request at a time, and icon
 * downloads for title ads each use a fresh instance.
 */
package jp.obdeTia;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AdManager2 {

    /**
     * Hook that receives a downloaded drawable on the UI thread when the tag is initWithLoadImage;
     * it does nothing unless a subclass overrides it.
     */
    public void onDrawableReady(Drawable drawable) {}
    private GameContext app;
    /**
     * Tag of the latest request, set before sending and compared by every completion handler to
     * decide what to do with the reply.
     */
    private String requestTag;
    /**
     * Icon being fetched: it builds the icon URL, is matched against TitleAd.image in
     * assignIconToAds, and finds the AdAppData passed along with the title-upper icon.
     */
    private String iconName;

    public AdManager2(GameContext app) {
        requestTag = "";
        iconName = "";
        this.app = app;
    }

    /**
     * Runs when a download yields no result (null URL, I/O error or an image that cannot be
     * decoded); only a failed title-upper icon has cleanup, which resets titleUpper.
     */
    private void onFailed() {
        DebugLog.log(this.requestTag, "onPostExecuteFailed", this.iconName);
        if (isRequestTag("initWithGetTitleUpperIcon")) {
            this.app.titleUpper.reset();
        }
    }

    /**
     * False when the map is null or lacks the key; e.g. {isNew=1} with key isNew and value "1"
     * gives true, while {isNew=0} gives false.
     */
    private boolean mapValueEquals(HashMap<String, String> map, String key, String value) {
        if (map == null) return false;
        String stored = map.get(key);
        if (stored == null) return false;
        return stored.equals(value);
    }

    /**
     * Only a first reply token of exactly "1" counts as success and writes 1 under the key
     * testdaze; a null or any other token does nothing.
     */
    private void onStatusResponse(Analytics.HttpRequest request) {
        String flag = request.response.getString("~", 0);
        DebugLog.log("res", flag);
        if (flag == null) return;
        if (!flag.equals("1")) return;
        DebugLog.log("php ??????shokika????????????", this.app.pendingShareId);
        this.app.utils.writeIntToFile("testdaze", 1);
    }

    public void requestTitleAd() {
        // Sends no parameters; the reply is parsed by processAdEntries.
        this.request("initWithGetTitleAdData", "https://ap.studio.example/php/newApp/getTitleAd.php", new String[0]);
    }

    /**
     * Appends the UUID and appName pairs after the caller's pairs; e.g. ("score", "10") becomes
     * ["score", "10", "UUID", pendingShareId, "appName", appName].
     */
    private String[] buildParams(String... args) {
        int extra = 4, base = args.length, total = base + extra;
        String[] out = new String[total];
        for (int i = 0; i < base; i++) {
            out[i] = args[i];
        }
        out[base + 0] = "UUID";
        out[base + 1] = this.app.pendingShareId;
        out[base + 2] = "appName";
        out[base + 3] = this.app.config.appName;
        return out;
    }

    /**
     * Parses the title-ad reply into one map per record, then turns each map into a TitleAd in
     * app.titleAds and starts icon downloads where needed.
     */
    private void processAdEntries(Analytics.HttpRequest request) {
        ArrayList<HashMap<String, String>> entries = new ArrayList<HashMap<String, String>>();
        int i = 0;
        String key;
        // The token the outer loop reads opens a record and is not stored; the inner loop then
        // reads key/value pairs until "end" or until the tokens run out. E.g. tokens [X, ID, 5,
        // imgName, a, end] give one record {ID=5, imgName=a}.
        while ((key = request.response.getString("~", i++)) != null) {
            HashMap<String, String> current = new HashMap<String, String>();
            while ((key = request.response.getString("~", i++)) != null && !key.equals("end")) {
                String value = request.response.getString("~", i++);
                current.put(key, value);
            }
            entries.add(current);
            DebugLog.log("map", current.toString());
        }

        for (HashMap<String, String> map : entries) {
            String pow = null;
            // A non-null aPow replaces pow, so the TitleAd is built from the aPow value when one
            // is present.
            if (map.get("aPow") != null) {
                pow = map.get("aPow");
                map.put("pow", pow);
            }

            String link = null;
            // An aURL of "-1" is ignored, leaving any plain URL value in place.
            if (map.get("aURL") != null && !map.get("aURL").equals("-1")) {
                link = map.get("aURL");
                map.put("URL", link);
            }

            // URL is read again so an absent or "-1" aURL falls back to the record's own URL
            // value, or to null.
            link = map.get("URL");
            TitleAd titleAd = new TitleAd(map.get("ID"), link, map.get("imgName"), map.get("pow"));

            // An existing ad with the same title is replaced rather than duplicated, and its icon
            // view moves to the new ad so the icon is not downloaded again.
            TitleAd remove = null;
            Iterator<TitleAd> it = this.app.titleAds.iterator();
            while (it.hasNext()) {
                TitleAd ad = it.next();
                if (ad.title.equals(titleAd.title)) {
                    remove = ad;
                    titleAd.view = ad.view;
                    break;
                }
            }
            if (remove != null) this.app.titleAds.remove(remove);
            this.app.titleAds.add(titleAd);
            // An icon is fetched only for a nonzero priority, a real image name (not "-1") and no
            // view yet; a new AdManager2 is used so its tag and icon name are not overwritten by
            // other downloads still in flight.
            if (titleAd.priority != 0 && !titleAd.image.equals("-1") && titleAd.view == null) {
                AdManager2 mgr = new AdManager2(this.app);
                mgr.requestIconImage(titleAd.image);
            }
        }
    }

    /**
     * Relies on iconName set by requestTitleIcon to find the matching AdAppData in adApps.
     */
    private void applyTitleIcon(Drawable drawable) {
        this.app.titleUpper.setIcon(drawable, AdAppData.findByName(this.app.adApps, this.iconName));
    }

    /**
     * Uses the same icon URL form as requestTitleIcon but a different tag, so the image is
     * attached to every TitleAd with this image name instead of to titleUpper.
     */
    private void requestIconImage(String iconName) {
        this.iconName = iconName;
        this.fetchResource("initWithGetTitleIconImage", "https://ap.studio.example/php/newApp/icon/" + iconName + ".jpg");
    }

    /**
     * Picks one CSV by checking appPass, isSp, then isKindle, with the first true flag winning;
     * the lines are parsed into adApps by parseAdList on the worker thread.
     */
    public void requestAdCsv() {
        AppConfig config = this.app.config;
        if (config.appPass) {
            this.fetchResource("initWithGetAdCSVData", "https://ap.studio.example/php/newApp/adData_a_ap.csv");
        } else if (config.isSp) {
            this.fetchResource("initWithGetAdCSVData", "https://ap.studio.example/php/newApp/adData_a_sp.csv");
        } else if (config.isKindle) {
            this.fetchResource("initWithGetAdCSVData", "https://ap.studio.example/php/newApp/adData_kindle.csv");
        } else {
            this.fetchResource("initWithGetAdCSVData", "https://ap.studio.example/php/newApp/adData_a.csv");
        }

    }

    /**
     * False when either tag is null, so an unset tag never matches a handler.
     */
    private boolean isRequestTag(String tag) {
        if (this.requestTag == null) return false;
        if (tag == null) return false;
        return this.requestTag.equals(tag);
    }

    /**
     * Platform is "k" for Kindle builds and "a" otherwise; the locale is "jp" if Japanese, else
     * "kr" if Korean, else "en", so Japanese takes precedence.
     */
    public void requestOtherValue() {
        String platform = "a";
        if (this.app.config.isKindle) platform = "k";
        String locale = GameContext.isJapanese ? "jp" : GameContext.isKorean ? "kr" : "en";
        String[] params = new String[]{"appName", this.app.config.appName, "platform", platform, "local", locale, "version", "" + this.app.versionName};
        this.request("initWithGetOtherValue", "https://ap.studio.example/php/otherValueSet.php", params);
    }

    /**
     * Sends the caller's pairs plus UUID and appName; this tag has no branch in onResponse, so its
     * reply is only logged.
     */
    public void postPlayerDataUpdate(String... params) {
        String serverUrl = "https://ap.studio.example/php/playerDataUPDATE.php";
        String[] data = buildParams(params);
        this.request("initWithPostPlayerDataUPDATE", serverUrl, data);
    }

    /**
     * Logs the reply body of a failed request together with the tag that was active.
     */
    private void onPostFailed(Analytics.HttpRequest request) {
        DebugLog.log("onPostFailed " + this.requestTag, "MISS=" + request.response.body);
        isRequestTag("getNetworkData_adAllApp");
    }

    /**
     * Runs on the UI thread with a downloaded image; a title-upper icon is shown, and an
     * initWithLoadImage download goes to the onDrawableReady hook.
     */
    private void onDrawableLoaded(Drawable drawable) {
        DebugLog.log(this.requestTag, "onPostExecuteDrawable");
        if (this.isRequestTag("initWithGetTitleUpperIcon")) {
            this.applyTitleIcon(drawable);
        }

        if (this.isRequestTag("initWithLoadImage")) {
            this.onDrawableReady(drawable);
        }

    }

    /**
     * The downloaded icon is shown on titleUpper once the task finishes; if the download fails,
     * onFailed resets titleUpper.
     */
    public void requestTitleIcon(String iconName) {
        this.iconName = iconName;
        this.fetchResource("initWithGetTitleUpperIcon", "https://ap.studio.example/php/newApp/icon/" + iconName + ".jpg");
    }

    /**
     * Runs on the AsyncTask worker thread; a null drawable returns null so onPostExecute reports
     * failure, and title-ad icons are attached to their ads here before the UI thread sees the
     * result.
     */
    private Object processDrawable(Drawable drawable) {
        DebugLog.log(this.requestTag, "doInBackgroundDrawable");
        if (drawable == null) {
            return null;
        } else {
            if (this.isRequestTag("initWithGetTitleIconImage")) {
                this.assignIconToAds(drawable);
            }

            return drawable;
        }
    }

    /**
     * Sends the caller's pairs plus UUID and appName; the reply is checked by onStatusResponse.
     */
    public void postPlayerDataMake(String... params) {
        String serverUrl = "https://ap.studio.example/php/playerDataMake.php";
        String[] data = buildParams(params);
        this.request("initWithPostPlayerDataMake", serverUrl, data);
    }

    /**
     * Dispatches the reply by the stored tag; each tag matches at most one branch.
     */
    private void onResponse(Analytics.HttpRequest request) {
        DebugLog.log("onPostCompleted " + this.requestTag, " res=" + request.response.body);
        if (this.isRequestTag("initWithGetTitleAdData")) {
            this.processAdEntries(request);
        }

        if (this.isRequestTag("initWithGetOtherValue")) {
            this.setOtherValue(request);
        }

        if (this.isRequestTag("initWithPostPlayerDataMake")) {
            this.onStatusResponse(request);
        }
    }

    /**
     * Turns the reply into key/value settings, queues an update dialog and a server notice when
     * those keys are present, then passes the whole map to the game.
     */
    private void setOtherValue(Analytics.HttpRequest request) {
        DebugLog.log("setOtherValue");
        HashMap<String, String> serverDataMap = new HashMap<String, String>();

        String key;
        // Tokens pair up by position: index 2n is a key and 2n+1 its value. E.g. [versionNumber,
        // 12, serverInformation, Hello] gives {versionNumber=12, serverInformation=Hello}.
        for (int ti = 0; (key = request.response.getString("~", ti * 2)) != null; ti++) {
            serverDataMap.put(key, request.response.getString("~", ti * 2 + 1));
        }

        DebugLog.log("serverDataMap", serverDataMap.toString());
        String title;
        String message;
        String ok;
        if (serverDataMap.containsKey("versionNumber")) {
            try {
                PackageInfo packageInfo = this.app.activity.getPackageManager().getPackageInfo(this.app.packageName, PackageManager.GET_META_DATA);
                // The update dialog appears only when the installed versionCode is below the
                // server's number; e.g. installed 11 with a server value of 12 shows it, while 12
                // does not.
                if (packageInfo.versionCode < Integer.parseInt(serverDataMap.get("versionNumber"))) {
                    String update;
                    if (GameContext.isJapanese) {
                        title = "最新アップデートがあります";
                        update = "アップデートする";
                        ok = "とじる";
                    } else {
                        title = "Updata version available";
                        update = "Updata new version";
                        ok = "close";
                    }

                    String text = serverDataMap.get("versionDisc");
                    if (text == null) {
                        text = "";
                    }

                    // The server marks line breaks as @n; they become real newlines before
                    // display.
                    text = Analytics.replaceTokens(text, "@n", "\n");

                    this.app.utils.enqueueDialog(new AppUtilities.MessageDialogItem(title, text, ok, update, null) {
                        @Override
                        public void onCancel2() {
                            // When onCancel2 runs, it opens the store page: it uses the ad entry's
                            // path when this package is listed in adApps, otherwise the package
                            // name for non-SP builds, a fixed id for each of the listed SP
                            // packages, or an empty id.
                            AdAppData adAppData = AdAppData.findById(AdManager2.this.app.adApps, AdManager2.this.app.packageName);
                            String packageName;
                            if (adAppData != null) {
                                packageName = adAppData.path;
                            } else {
                                if (!AdManager2.this.app.config.isSp) {
                                    packageName = AdManager2.this.app.packageName;
                                } else if (Analytics.isSamePackage(AdManager2.this.app.packageName, "selvevik.app.KonohoshiwokesuSP")) {
                                    packageName = "1088900000006";
                                } else if (Analytics.isSamePackage(AdManager2.this.app.packageName, "selvevik.app.YoketeHeroSP")) {
                                    packageName = "1088900000002";
                                } else if (Analytics.isSamePackage(AdManager2.this.app.packageName, "selvevik.app.IaigiriHeroSP")) {
                                    packageName = "1088900000001";
                                } else if (Analytics.isSamePackage(AdManager2.this.app.packageName, "selvevik.app.TobeHeroSP")) {
                                    packageName = "1088900000003";
                                } else {
                                    packageName = "";
                                }
                            }

                            AdManager2.this.app.utils.openUrl(AdManager2.this.app.storeUrlPrefix + packageName);
                        }
                    });
                }
            } catch (PackageManager.NameNotFoundException exception) {
                // If the package cannot be found, no update dialog is shown and processing
                // continues with the notice and applyServerData.
                ;
            }

        }

        // Shows the server notice text as the dialog body with no title and only a close button.
        if (serverDataMap.containsKey("serverInformation")) {
            title = serverDataMap.get("serverInformation");
            if (title == null) {
                title = "";
            }

            title = Analytics.replaceTokens(title, "@n", "\n");
            message = null;
            ok = null;
            if (GameContext.isJapanese) {
                ok = "とじる";
            } else {
                ok = "close";
            }

            AppUtilities.MessageDialogItem dialog = new AppUtilities.MessageDialogItem(message, title, ok, null, null) {
                @Override
                public void onCancel2() {
                }
            };
            this.app.utils.enqueueDialog(dialog);
        }

        // Called on every reply, even one that yields an empty map.
        this.app.game.applyServerData(serverDataMap);
    }

    /**
     * Array results need no UI-thread work; the CSV was already parsed on the worker thread.
     */
    private void onPostExecuteArray(ArrayList<String> csv) {
        DebugLog.log(this.requestTag, "onPostExecuteArray");
    }

    /**
     * Runs on the worker thread; only the ad CSV tag is parsed, and returning the list non-null
     * tells onPostExecute the download succeeded.
     */
    private Object processList(ArrayList<String> csv) {
        DebugLog.log(this.requestTag, "doInBackgroundArray");
        if (csv == null)
            return null;
        if (this.isRequestTag("initWithGetAdCSVData")) {
            this.parseAdList(csv);
        }
        return csv;
    }

    /**
     * Overwrites the stored tag, so the reply of any earlier request still pending on this
     * instance is handled under the new tag.
     */
    private void request(String requestTag, String url, String... params) {
        this.requestTag = requestTag;
        Analytics.HttpRequest request = new Analytics.HttpRequest(url) {
            @Override
            public void onSuccess() {
                AdManager2.this.onResponse(this);
            }

            @Override
            public void onFailure() {
                AdManager2.this.onPostFailed(this);
            }
        };
        Analytics.prepareRequest(this.app, request);

        // Params are read as name/value pairs, so the array must have an even length; an odd
        // length reads past the end and throws.
        int lim = params.length;
        for (int ti = 0; ti < lim; ti += 2) {
            DebugLog.log(this.requestTag, (params[ti]) + "=" + params[ti + 1]);
            request.addParam(params[ti], params[ti + 1]);
        }

        request.send();
    }

    /**
     * Every ad whose image name equals iconName gets its own AdIconView with the shared drawable
     * and that ad's link, so ads sharing one image each receive a view.
     */
    private void assignIconToAds(Drawable drawable) {
        Iterator<TitleAd> it = this.app.titleAds.iterator();

        while (it.hasNext()) {
            TitleAd ad = it.next();
            if (ad.image.equals(this.iconName)) {
                AdIconView icon = new AdIconView(this.app.activity, drawable, ad.link);
                ad.view = icon;
                icon.activity = this.app;
                icon.appName = ad.title;
                icon.slot = "icon";
            }
        }

    }

    /**
     * A null URL fails at once on the calling thread; otherwise the download runs in an AsyncTask,
     * whose result is routed by type in onPostExecute.
     */
    private void fetchResource(final String requestTag, final String url) {
        this.requestTag = requestTag;
        if (url == null) {
            this.onFailed();
        } else {
            (new AsyncTask<Object, Void, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    DebugLog.log("doInBackground ", AdManager2.this.requestTag, url);
                    InputStream stream = null;

                    Object result = null;
                    try {
                        stream = (new URL(Analytics.serverUrl(url))).openStream();
                        ArrayList list;
                        boolean isImage;
                        // The URL suffix decides how the body is read: an image suffix decodes a
                        // Drawable, anything else is read as text lines.
                        if (url.endsWith("gif") || url.endsWith("jpg") || url.endsWith("png") || url.endsWith("jpeg")) {
                            isImage = true;
                        } else {
                            isImage = false;
                        }

                        if (!isImage) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            list = new ArrayList();

                            String line;
                            while((line = reader.readLine()) != null) {
                                list.add(line);
                            }

                            reader.close();
                            result = AdManager2.this.processList(list);
                        } else {
                            // createFromStream returns null when the bytes cannot be decoded,
                            // which becomes a null result and then onFailed.
                            Drawable drawable = Drawable.createFromStream(stream, "");
                            result = AdManager2.this.processDrawable(drawable);
                        }

                        stream.close();
                        return result;
                    } catch (MalformedURLException exception) {
                        exception.printStackTrace();
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    } finally {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException exception) {
                                exception.printStackTrace();
                            }
                        }

                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Object result) {
                    if (result == null) {
                        AdManager2.this.onFailed();
                    } else if (result instanceof Drawable) {
                        AdManager2.this.onDrawableLoaded((Drawable)result);
                    } else if (result instanceof ArrayList) {
                        AdManager2.this.onPostExecuteArray((ArrayList)result);
                    }

                }
            }).execute(this);
        }
    }

    /**
     * Picks the ad app to show for a given display count, or null; apps are filtered by keyword,
     * image format and install state, then weighted, and a pick happens only every size-th count.
     */
    public static AdAppData selectAdApp(GameContext app, ArrayList<AdAppData> ads, int count, int size, String format, String keyword) {
        DebugLog.log("getAdAppData", count, size, format);
        // A size of zero returns null before the count % size below can divide by zero.
        if (size == 0) return null;

        ArrayList result = new ArrayList();
        // Iterates over a copy, so changes made to the given list during the loop do not affect
        // it.
        ArrayList<AdAppData> copy = new ArrayList<AdAppData>(ads);
        for (AdAppData adAppData : copy) {
            DebugLog.log("getAdAppData", adAppData.name, (adAppData.installed), (adAppData.getImageCount(50)), (adAppData.getImageCount(250)), (result.size()));
            // A null keyword admits every app; a non-empty keyword admits only apps whose name
            // does not contain it; an empty keyword admits none, so the result is null.
            if (keyword == null || (!keyword.equals("") && adAppData.name.indexOf(keyword) < 0)) {
                if (format.equals("banner50") && adAppData.getImageCount(50) == 0) {
                    continue;
                }

                if (format.equals("icon") && adAppData.getImageCount(60) == 0) {
                    continue;
                }

                if ((format.equals("banner250") || format.equals("banner300")) && adAppData.getImageCount(250) == 0) {
                    continue;
                }

                // Apps not installed, marked new, or failing isSameBoot for their id stay
                // eligible; an installed, non-new app for which isSameBoot is true is skipped.
                if (!adAppData.installed || adAppData.isNew || !DataBroadcastReceiver.isSameBoot(app.activity, adAppData.id)) {
                    System.out.println("選択に追加 " + adAppData.name + "  " + count + "  " + size);

                    // Each app is added weight times, so an app with weight 3 is three times as
                    // likely to be picked as one with weight 1; a weight of 0 adds nothing.
                    for (int i = 0; i < adAppData.weight; ++i) {
                        result.add(adAppData);
                    }
                }
            }
        }
        if (result.size() == 0) {
            return null;
        }

        // A pick happens only when count is a multiple of size; e.g. size 5, count 10 and 4
        // weighted entries give index 10/5 % 4 = 2, while count 11 returns null.
        if (count % size == 0) {
            System.out.println("これ " + ((AdAppData) result.get(count / size % result.size())).name);
        }
        if (count % size == 0) {
            return (AdAppData) result.get(count / size % result.size());
        }

        return null;
    }

    /**
     * Splits the CSV lines on ";", uses row 0 as the column names, and adds one AdAppData per
     * usable data row to app.adApps.
     */
    private void parseAdList(ArrayList<String> csv) {
        ArrayList<String[]> data = this.app.utils.toRowArrays(csv, ";");

        // Starts at 1 because row 0 holds the column names.
        for (int ti = 1; data != null && ti < data.size(); ++ti) {
            String[] row = data.get(ti);
            // A row is used only when it is non-empty and not longer than the header, so every
            // cell has a column name to index.
            if (row != null && row.length != 0 && data.get(0) != null && data.get(0).length >= row.length) {
                HashMap<String, String> map = new HashMap<String, String>();

                int ti2;
                for (ti2 = 0; ti2 < row.length; ++ti2) {
                    String value;
                    // Null cells become empty strings, and columns with a null name are dropped.
                    if ((value = row[ti2]) == null) {
                        value = "";
                    }

                    if (data.get(0)[ti2] != null) {
                        map.put(data.get(0)[ti2], value);
                    }
                }

                if (map.size() > 0) {
                    // isNew and isForce are true only for a cell of exactly "1".
                    AdAppData adAppData = new AdAppData(map.get("appName"), map.get("packageName"), map.get("url"), map.get("viewNum"), this.mapValueEquals(map, "isNew", "1"), this.mapValueEquals(map, "isForce", "1"), map.get("bannerNum"), map.get("bannerVersion"), map.get("bannerImgType"), map.get("rectNum"), map.get("rectVersion"), map.get("rectImgType"), map.get("iconNum"), map.get("iconVersion"), map.get("iconImgType"), map.get("iconInterval"), map.get("descriptionIconJP0"), map.get("descriptionIconJP1"), map.get("descriptionIconJP2"), map.get("descriptionIconEN0"), map.get("descriptionIconEN1"), map.get("descriptionIconEN2"));
                    // Marks the app installed when any installed package matches its packageName.
                    if (this.app.utils.findInstalledPackages(map.get("packageName"), true).size() > 0) {
                        adAppData.installed = true;
                    }

                    System.out.println("packageName " + map.get("packageName") + " " + adAppData.installed);
                    // Debug builds treat every app as not installed, which keeps installed apps
                    // eligible in selectAdApp.
                    if (AppConfig.debugMode) {
                        adAppData.installed = false;
                    }

                    this.app.adApps.add(adAppData);
                }
            }
        }

    }

}
