/*
 * Collects the outcome of one send call. The sender registers each built message as pending, and
 * later moves it to exactly one of successes, failures or duplicates. Addresses that could not be
 * parsed are kept apart as bad addresses. waitFor blocks on the pending set's monitor until the
 * set is empty or time runs out. Every method that resolves a message calls markComplete once
 * nothing is left pending, and that wakes the waiters.
 */
package com.melnodor.commons.email;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.MimeMessage;

public class EmailResult {

    /**
     * Holds the messages still awaiting an outcome, and is also the lock object that waitFor and
     * markComplete synchronize on.
     */
    private final Set<MimeMessage> pending=new HashSet<MimeMessage>();
    private List<String> badAddresses=new ArrayList<String>();
    private Map<MimeMessage,Exception> failures=new HashMap<MimeMessage,Exception>();
    private List<MimeMessage> successes=new ArrayList<MimeMessage>();
    private List<MimeMessage> duplicates=new ArrayList<MimeMessage>();
    
    public void waitFor() {
       waitFor(Long.MAX_VALUE);
    }

    /**
     * millis goes to Object.wait, so 0 also means no time limit. An interrupt ends the wait early
     * and is not rethrown. A wake-up with messages still pending waits on for the time left.
     */
    public void waitFor(long millis) {
        if (!pending.isEmpty()) {
            synchronized (pending) {
                long start=System.currentTimeMillis();
                while (!pending.isEmpty()) {
                    // Example: with millis=1000 and 300 ms already spent, left is 700. At 1000 ms
                    // or more, left is 0 or below and the method returns.
                    long left=millis==0 ? 0 : millis-(System.currentTimeMillis()-start);
                    if (millis!=0 && left<=0) {
                        return;
                    }
                    try {
                        pending.wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        
    }

    private void markComplete() {
        synchronized(pending) {
            pending.notifyAll();
        }
    }

    /**
     * Registration happens before the message is built, so that any later failure can be recorded
     * against the message.
     */
    void addPending(MimeMessage message) {
        pending.add(message);
    }
    
    public boolean hasAnyPending() {
        return pending.size()>0;
    }

    /**
     * Bad addresses never enter pending, so adding one only wakes waiters when nothing else is
     * outstanding.
     */
    void addBadAddress(String emailAddress) {
        badAddresses.add(emailAddress);
        if (!hasAnyPending()) {
            markComplete();
        }
    }

    /**
     * Throws when the message is not pending, which keeps every message resolved at most once.
     */
    void setFailure(MimeMessage message,Exception cause) {
        if (!pending.remove(message)) {
            throw new RuntimeException("Email address "+message+" not in list of pending recipients");
        }
        failures.put(message, cause);
        if (!hasAnyPending()) {
            markComplete();
        }
    }

    /**
     * Unlike setFailure, this does not throw for a message that is not pending, so a null or
     * already resolved message records nothing. It can still wake waiters.
     */
    void setUnknownFailure(MimeMessage message) {
        if(pending.remove(message)) {
            failures.put(message, new RuntimeException("Unknown error"));
        }
        if (!hasAnyPending()) {
            markComplete();
        }
    }

    void setSuccess(MimeMessage message) {
        if (!pending.remove(message)) {
            throw new RuntimeException("Message "+message+" not in list of pending recipients");
        }
        successes.add(message);
        if (!hasAnyPending()) {
            markComplete();
        }
    }

    /**
     * Returns the live list, while the other getters return copies.
     */
    public List<String> getBadAddresses() {
        return badAddresses;
    }
    
    public List<MimeMessage> getSuccesses() {
        return new ArrayList<MimeMessage>(successes);
    }
    
    /**
     * The order of this list follows the HashMap keys, so it is not the order in which messages
     * were sent.
     */
    public List<MimeMessage> getFailures() {
        return new ArrayList<MimeMessage>(failures.keySet());
    }
    
    public List<MimeMessage> getDuplicates() {
        return new ArrayList<MimeMessage>(duplicates);
    }
    
    public Exception getFailureCause(MimeMessage message) {
        return failures.get(message);
    }

    void setDuplicate(MimeMessage message) {
        if (!pending.remove(message)) {
            throw new RuntimeException("Message "+message+" not in list of pending recipients");
        }
        duplicates.add(message);
        if (!hasAnyPending()) {
            markComplete();
        }
    }
    
}
