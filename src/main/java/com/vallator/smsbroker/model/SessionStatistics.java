/*
 * Per-session counters of takes, successes and failures, plus taken, the number still in flight.
 * Each method updates two SafeLongs in turn. incrementTakes has to come before the matching
 * success or failure call, or taken goes negative. Example: three takes and one success leave
 * taken at 2.
 */
package com.vallator.smsbroker.model;

public class SessionStatistics {
    private final String serverSessionId;

    private final SafeLong takes = new SafeLong();
    private final SafeLong success = new SafeLong();
    private final SafeLong failed = new SafeLong();
    private final SafeLong taken = new SafeLong(); // takes - (success + failed)

    public SessionStatistics(String serverSessionId){
        this.serverSessionId = serverSessionId;
    }

    public String getServerSessionId() {
        return serverSessionId;
    }

    public void incrementSucess(){
        taken.decrement();
        success.increment();
    }

    public void incrementFailed(){
        taken.decrement();
        failed.increment();
    }

    public void incrementTakes(){
        taken.increment();
        takes.increment();
    }
}
