/*
 * Immutable outcome of a policy accept check: a private action plus a message, built only through
 * the static factories. Only ACCEPT counts as accepted. deny gives the same ABORT action as abort,
 * and accept always carries the message "OK".
 */
package se.zalvivex.booster.impl;

public class AcceptResult {
    private final Action action;
    private final String message;

    private enum Action{
        ACCEPT,
        REJECT,
        ABORT
    }
    private AcceptResult(Action action, String message){
        this.action = action;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isAccepted()
    {
        return action == Action.ACCEPT;
    }
    public static AcceptResult abort(String s){
        return new AcceptResult(Action.ABORT, s);
    }
    public static AcceptResult deny(String s){
        return abort(s);
    }
    public static AcceptResult reject(String s){
        return new AcceptResult(Action.REJECT, s);
    }
    public static AcceptResult accept(){
        return new AcceptResult(Action.ACCEPT, "OK");
    }
}
