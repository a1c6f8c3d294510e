package buba.electric.mobileelectrician.puzzle;

/**
 * One finished game of the records table: time in ms (the sort key), the date it was played,
 * the time as shown (m:ss:mmm) and the number of moves.
 */
class GameRecord {
    Long time;
    String date;
    String stm;
    int moves;

    GameRecord() {
    }

    GameRecord(long time, String date, String stm, int moves) {
        this.time = time;
        this.date = date;
        this.stm = stm;
        this.moves = moves;
    }
}
