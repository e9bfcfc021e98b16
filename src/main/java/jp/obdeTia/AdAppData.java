/*
 * Holds one entry in a list of promoted apps, built from string fields and looked up by name or
 * id. The constructor keeps field defaults for any null argument and parses numeric arguments to
 * ints. Three image kinds (banner, icon and rect) each have a count, a version and a file
 * extension, chosen by an integer mode.
 */
package jp.obdeTia;

import java.util.ArrayList;

class AdAppData {

    public String name = "";
    public String id = "";
    public String path = "";

    /**
     * Two rows of three labels, filled straight from the label arguments, which may be null.
     */
    public String[][] labels = new String[2][3];

    boolean installed = false;

    /**
     * Counts default to 0 and versions to -1 when the constructor receives null for them.
     */
    private int rectCount = 0, rectVersion = -1;
    private String rectExtension = "png";
    private int bannerCount = 0, bannerVersion = -1;
    private String bannerExtension = "gif";
    private int iconCount = 0, iconVersion = -1;
    private String iconExtension = "gif";
    int weight = 0, iconInterval = 0;
    boolean repeat = false;
    boolean isNew = false;

    public AdAppData(String name, String id, String path, String viewNum, boolean isNew, boolean repeat, String bannerNum, String bannerVer, String bannerExtension, String rectNum, String rectVer, String rectExtension, String iconNum, String iconVer, String iconExtension, String iconInterval, String label00, String label01, String label02, String label10, String label11, String label12) {
        if (name != null) this.name = name;
        if (id != null) this.id = id;
        if (path != null) this.path = path;
        this.repeat = repeat;
        this.isNew = isNew;
        // All parses share one try block, so the first unparsable number stops the rest. Earlier
        // fields keep their parsed values and later ones keep defaults: a bannerVer of "x" leaves
        // the rect, icon and interval values at their defaults.
        try {
            if (viewNum != null) weight = Integer.parseInt(viewNum);
            if (bannerNum != null) bannerCount = Integer.parseInt(bannerNum);
            if (bannerVer != null) bannerVersion = Integer.parseInt(bannerVer);
            if (rectNum != null) rectCount = Integer.parseInt(rectNum);
            if (rectVer != null) rectVersion = Integer.parseInt(rectVer);
            if (iconNum != null) iconCount = Integer.parseInt(iconNum);
            if (iconVer != null) iconVersion = Integer.parseInt(iconVer);
            if (iconInterval != null) this.iconInterval = Integer.parseInt(iconInterval);
        } catch (NumberFormatException nx) {

        }
        if (bannerExtension != null) this.bannerExtension = bannerExtension;
        if (rectExtension != null) this.rectExtension = rectExtension;
        if (iconExtension != null) this.iconExtension = iconExtension;
        labels[0][0] = label00;
        labels[0][1] = label01;
        labels[0][2] = label02;
        labels[1][0] = label10;
        labels[1][1] = label11;
        labels[1][2] = label12;
    }

    /**
     * Linear scan that returns the first entry whose name matches exactly, or null when name is
     * null or nothing matches; findById works the same way on id.
     */
    public static AdAppData findByName(ArrayList<AdAppData> applist, String name) {
        if (name == null) return null;
        for (AdAppData data : applist) {
            if (data.name.equals(name)) return data;
        }
        return null;
    }

    public static AdAppData findById(ArrayList<AdAppData> applist, String id) {
        if (id == null) return null;
        for (AdAppData data : applist) {
            if (data.id.equals(id)) return data;
        }
        return null;
    }


    public int getImageVersion(int mode) {
        // Mode 50 selects banner values, 60 selects icon values, and any other mode selects rect
        // values; the two methods below use the same mapping.
        return mode == 50 ? bannerVersion : mode == 60 ? iconVersion : rectVersion;
    }

    public int getImageCount(int mode) {
        return mode == 50 ? bannerCount : mode == 60 ? iconCount : rectCount;
    }

    public String getExtension(int mode) {
        return mode == 50 ? bannerExtension : mode == 60 ? iconExtension : rectExtension;
    }


}
