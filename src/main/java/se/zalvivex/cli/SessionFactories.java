package se.zalvivex.cli;

import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSessionImpl;
import org.apache.sshd.server.session.SessionFactory;

/**
 * Session factories of the ssh server.
 */
public class SessionFactories {

    private SessionFactories() {
    }

    /**
     * @return a factory that enters each new ssh connection in the event log
     */
    public static SessionFactory create(SshServer server, EventLog eventLog) {
        return new SessionFactory(server) {
            @Override
            protected ServerSessionImpl doCreateSession(IoSession ioSession) throws Exception {
                eventLog.addEvent("ssh connection from " + ioSession.getRemoteAddress());
                return super.doCreateSession(ioSession);
            }
        };
    }
}
