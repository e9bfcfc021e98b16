/*
 * Handles the reply to a ranking request. Either way the loading token is released first; on
 * success two counts read from the response are turned into a top-percentage text. That text is
 * queued on the ranking screen's storage as a rank dialog, with an extra line when the selection
 * has no recorded card rank. Counts of zero or less give an error dialog instead. The texts are
 * English unless the device language is Japanese.
 */
package jp.obdeTia;

class RankingCallback extends Analytics.HttpRequest {
    final RankingScreen ranking;
    final int loadingToken;
    final int selection;
    final long score;

    RankingCallback(RankingScreen parent, String url, int token, int selection, long score) {
        super(url);
        this.ranking = parent;
        this.loadingToken = token;
        this.selection = selection;
        this.score = score;
    }
    @Override
    public void onFailure() {
        // The loading token is released at both failure and completion so a request in progress
        // does not hold up later refreshes.
        ranking.storage.removePendingToken(loadingToken);
    }
    @Override
    public void onSuccess() {
        ranking.storage.removePendingToken(loadingToken);

        // Both counts come from the same key with different indexes, the second used as the hit
        // count.
        int totalCount = this.response.getInt("~", 0);
        int hits = this.response.getInt("~", 1);

        System.out.println("checkRankingNonShowLeaderboard "+totalCount+"  "+hits);

        if(hits > 0 && totalCount > 0){

            String displayRate = "";
            float[] rankRates = {50.0f, 30.0f, 15.0f, 10.0f, 5.0f, 1.0f, 0.1f, 0.0f};
            // Example: 120 hits out of 1000 gives 12.0.
            float rate = hits * 100.0f / totalCount;  // 上位率(%)
            int rankIndex = -1;
            // Finds the band whose upper bound is at least the rate and whose lower bound is below
            // it; a rate above 50 matches none and leaves -1. Example: 12 fails band 0 (30 is not
            // below 12) and band 1, and matches band 2, (10, 15].
            for(int i=0; i < rankRates.length - 1; i++) {
                if(rate <= rankRates[i] && rankRates[i+1] < rate) {
                    rankIndex = i;
                    break;
                }
            }

            if(rankIndex <= 4) {
                // With index -1 the lower bound read is 50. An integer part equal to the lower
                // bound is raised to bound plus one: 10.5 in band 2 shows "11", while 12 shows
                // "12".
                displayRate = ""+(((int)rate <= rankRates[rankIndex+1])? ((int)(rankRates[rankIndex+1]+1)) : ((int)rate));
            }else if(rankIndex == 5) {
                // Band 5 covers (0.1, 1]: 1.0 gives 100 and shows "1", 0.5 gives 50 and shows
                // "0.5", 0.37 shows "0.37", and 0.105 truncates to 10, is raised to 11 and shows
                // "0.11".
                int hundredths =(int)(rate * 100);
                if( hundredths == 100 ) { displayRate = "1"; }
                else {
                    if( hundredths <= 10 ) { hundredths=11; }
                    displayRate = "0."+((hundredths%10 == 0)? (hundredths/10) : hundredths);
                }
            }else if(rankIndex == 6) {
                // Rates in (0, 0.1] use thousandths. Rate 0.1 gives 100, shown as "0.1"; rate 0.05
                // gives 50, shown as "0.05"; rate 0.005 gives 5, shown as "0.005".
                int thousandths =(int)(rate * 1000);
                if( thousandths == 100 ) { displayRate = "0.1"; }
                else {
                    if( thousandths <= 0 ) { thousandths=1; }
                    displayRate = (thousandths < 10)? "0.00"+thousandths : "0.0"+((thousandths%10 == 0)? (thousandths/10) : thousandths);
                }
            }
            String rankTitleRate =  "★★★ 上位 "+displayRate+"％ ★★★";
            // The invite line is added only when no card rank is recorded for this selection, i.e.
            // cardRanks holds -1.
            String inviteRate =  (ranking.cardRanks[selection] == -1)?
                    "\n\n"+"ランキング TOP 50％ 以上で\nいろんなカードがもらえるよ!":  "";

            String title = "あなたのランキング";
            if(!GameContext.isJapanese) {
                rankTitleRate = "****** Top Ranking "+displayRate+"% ******";
                inviteRate = (ranking.cardRanks[selection] == -1)?
                        "\n\n"+"If you Just Top Ranking 50% Over \nyou will be get the RANK CARD!!":"";
                title = "YOUR RANK";
            }

            // The selection is marked here and cleared again to -1 when the dialog's action runs.
            ranking.selectedRank = selection;
            ranking.storage.enqueueDialog(new RankDialogCallback(this, title,
                    rankTitleRate+ inviteRate, "ＯＫ",null,null, totalCount, hits));
        }else{
            if(GameContext.isJapanese)
                ranking.storage.createInfoDialog("エラー", "ネットワークに接続できませんでした\nしばらく時間をあけてお試しください");
            else
                ranking.storage.createInfoDialog("error", "Could not connect to the Network");

        }
    }
}
