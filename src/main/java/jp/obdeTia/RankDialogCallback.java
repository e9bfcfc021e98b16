/*
 * Rank dialog item: its action clears the screen's selected rank and passes the hit and total
 * counts, with the request's score and selection, to evaluateRank.
 */
package jp.obdeTia;

class RankDialogCallback extends AppUtilities.MessageDialogItem {
    final RankingCallback parent;
    final int total;
    final int hits;

    RankDialogCallback(RankingCallback parent, String title, String message, String caption1, String caption2, String caption3, int total, int hits) {
        super(title, message, caption1, caption2, caption3);
        this.parent = parent;
        this.total = total;
        this.hits = hits;

    }
    @Override
    public void onAction() {
        RankingScreen ranking = parent.ranking;
        ranking.selectedRank = -1;
        // In test mode a hit count of 1 replaces the received one.
        if(AppConfig.testMode){
            ranking.evaluateRank(1, total, parent.score, parent.selection);
        }else {
            ranking.evaluateRank(hits, total, parent.score, parent.selection);
        }
    }
}
