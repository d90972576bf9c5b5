// Stand-in for Paper's (Folia's) scheduled task; the stand-in server is not Folia, so none is ever made.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
