// Stand-in for the Adfurikun SDK's movie options. The app sets none, so each reads as unset and the
// networks keep their own defaults.
package jp.tjkapp.adfurikunsdk.moviereward;

public class AdfurikunMovieOptions {
    public static AdfurikunSdk.Sound getSoundStatus() {
        return null;
    }

    public static int getUserAge() {
        return 0;
    }

    public static AdfurikunSdk.Gender getUserGender() {
        return null;
    }

    public static Boolean getGdprConsent() {
        return null;
    }
}
