package chat.aman.socialchatapp.model;

/**
 * rank stays 0 until setRank is called. label and active are kept but have no getters.
 */
public class Badge {
    private String label;
    private int score,rank;

    public int getScore() {
        return score;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getLevel() {
        return level;
    }

    private int level;
    private boolean active;
    public Badge(String label, int score,boolean active, int level) {
        this.label = label;
        this.score = score;
        this.active = active;
        this.level =level;
    }

    public int getRank() {
        return rank;
    }
}
