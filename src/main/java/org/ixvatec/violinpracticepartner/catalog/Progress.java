package org.ixvatec.violinpracticepartner.catalog;

/**
 * Practice summary. The no-arg constructor leaves name null and every number 0.
 */
public class Progress {
    private String name;
    private int sessionCount;
    private int totalMinutes;
    private int streak;
    private int goal;
    private int bestStreak;

    public Progress() {
    }

    public int getStreak(){
        return this.streak;
    }

    public int getTotalMinutes(){
        return this.totalMinutes;
    }

    public String getName(){
        return this.name;
    }

    public int getBestStreak(){
        return this.bestStreak;
    }

    public int getGoal(){
        return this.goal;
    }

    public int getSessionCount(){
        return this.sessionCount;
    }

    /**
     * count is stored as sessionCount. No value is range-checked.
     */
    public Progress(String name, int count, int totalMinutes, int streak, int goal, int bestStreak){
        this.name = name;
        this.sessionCount = count;
        this.totalMinutes =totalMinutes;
        this.streak = streak;
        this.goal = goal;
        this.bestStreak = bestStreak;

    }
}
