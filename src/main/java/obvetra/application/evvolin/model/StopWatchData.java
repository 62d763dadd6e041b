package obvetra.application.evvolin.model;

/**
 * StopWatch 데이터 그 자체만을 담아 놓는 클래스
 *
 */
public class StopWatchData {
    public String babyId;
    public int status;  // Saved
    /**
     * Not written by Gson, and a freshly parsed instance holds 0 here.
     */
    public transient int prevStatus;
    public String type; // Saved
    public long startTime; // Saved
    public long lastResumeTime; // Saved
    public long spentTime;  // Saved
    public long endTime;    // Saved
    public long keyIdOfDB;  // Saved
    public String activityId; // Saved
    public String tempId; // Saved
    public String subType; // Saved
    public String subData; // Saved
    public transient boolean finishByReplacement; // Not saved. Transient.

    /**
     * StopWatchBasic never sets the fields below, but they are still included in its saved JSON.
     */
    public boolean bothAtOnce; // Saved
    public int countOfPositionChange; // Saved
    public long lastLeftResumeTime; // Saved
    public long leftSpentTime; // Saved
    public long lastRightResumeTime; // Saved
    public long rightSpentTime; // Saved
    public long lastBothResumeTime; // Saved
    public long bothSpentTime; // Saved

    public StopWatchData() {
    }
}
