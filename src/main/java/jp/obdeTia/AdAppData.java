package jp.obdeTia;

import java.util.ArrayList;

class AdAppData {

    public String name = "";
    public String id = "";
    public String path = "";

    public String[][] labels = new String[2][3];

    boolean flagged = false;

    private int defaultWidth = 0, defaultHeight = -1;
    private String defaultExtension = "png";
    private int smallWidth = 0, smallHeight = -1;
    private String smallExtension = "gif";
    private int largeWidth = 0, largeHeight = -1;
    private String largeExtension = "gif";
    int count = 0, offset = 0;
    boolean repeat = false;
    boolean isNew = false;

    public AdAppData(String name, String id, String path, String badgeAmount, boolean graphEnabled, boolean repeat, String small_width, String small_height, String smallExtension, String default_width, String default_height, String defaultExtension, String large_width, String large_height, String largeExtension, String offset, String label00, String label01, String label02, String label10, String label11, String label12) {
        if (name != null) this.name = name;
        if (id != null) this.id = id;
        if (path != null) this.path = path;
        this.repeat = repeat;
        this.isNew = graphEnabled;
        try {
            if (badgeAmount != null) count = Integer.parseInt(badgeAmount);
            if (small_width != null) smallWidth = Integer.parseInt(small_width);
            if (small_height != null) smallHeight = Integer.parseInt(small_height);
            if (default_width != null) defaultWidth = Integer.parseInt(default_width);
            if (default_height != null) defaultHeight = Integer.parseInt(default_height);
            if (large_width != null) largeWidth = Integer.parseInt(large_width);
            if (large_height != null) largeHeight = Integer.parseInt(large_height);
            if (offset != null) this.offset = Integer.parseInt(offset);
        } catch (NumberFormatException nx) {

        }
        if (smallExtension != null) this.smallExtension = smallExtension;
        if (defaultExtension != null) this.defaultExtension = defaultExtension;
        if (largeExtension != null) this.largeExtension = largeExtension;
        labels[0][0] = label00;
        labels[0][1] = label01;
        labels[0][2] = label02;
        labels[1][0] = label10;
        labels[1][1] = label11;
        labels[1][2] = label12;
    }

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


    public int getHeight(int mode) {
        return mode == 50 ? smallHeight : mode == 60 ? largeHeight : defaultHeight;
    }

    public int getWidth(int mode) {
        return mode == 50 ? smallWidth : mode == 60 ? largeWidth : defaultWidth;
    }

    public String getExtension(int mode) {
        return mode == 50 ? smallExtension : mode == 60 ? largeExtension : defaultExtension;
    }


}
