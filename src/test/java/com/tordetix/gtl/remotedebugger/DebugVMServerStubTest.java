/*
 * Drives DebugVMServerStub from the phone's side over a loopback socket, with a listener that
 * records every callback in a queue. connect queues a connection and writes the init event before
 * the stub accepts, so the stub's init reads it at once. Messages sent by the test drive listener
 * calls, and the stub's replies are read back as DebugEvent strings. The program is compiled once
 * per class from GTLRemoteDebuggerTest's source.
 */
package com.tordetix.gtl.remotedebugger;

import com.tordetix.gtl.debugger.DebugEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The stub's side of the messages, with the test as the phone on the loopback address. */
public class DebugVMServerStubTest {
    @TempDir
    static File dir;
    /**
     * ETF and ETD bytes are read once in compileIt and shared by every test.
     */
    static byte[] etf;
    static byte[] etd;
    Socket phone;
    DebugVMServerStub stub;
    BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

    /** Waits in int3 on the stub's monitor, as GTLRemoteDebugger does. */
    class Listener implements DebugVMListener {
        public void int3() throws Exception {
            // The call is recorded under the stub's monitor before wait, and the test can only
            // take that monitor once wait releases it, so its notify cannot arrive too early and
            // be lost.
            synchronized (stub) {
                calls.add("int3 " + stub.currentFunc + " " + stub.eip);
                stub.wait();
            }
            calls.add("back");
        }
        public void int4() { calls.add("int4 " + stub.currentFunc + " " + stub.eip); }
        public void int5() { calls.add("int5"); }
        public void int6() { calls.add("int6"); }
        public void int7() { calls.add("int7"); }
        public void handleInformation(String s) { calls.add("info " + s); }
        public void handleHeap(String[] h, boolean[] u) { calls.add(Arrays.toString(h) + Arrays.toString(u)); }
    }

    @BeforeAll
    static void compileIt() throws Exception {
        // Compiled with debug output, so s.etd is written beside the ETF.
        File f = compile(write(dir, "s.gtl", head(4) + GTLRemoteDebuggerTest.BODY), true);
        etf = Files.readAllBytes(f.toPath());
        etd = Files.readAllBytes(new File(dir, "s.etd").toPath());
    }

    void connect(byte[] etdBytes) throws Exception {
        // A backlog of one is enough: the phone's connection waits in the queue until accept, and
        // the server socket closes after accept while the accepted socket stays open. A second
        // call replaces phone and stub.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            phone = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
            send(new DebugEvent("init", etf, etdBytes));
            stub = new DebugVMServerStub(new Listener());
            stub.init(ss.accept());
        }
    }

    void send(DebugEvent e) throws Exception {
        e.writeToStream(phone.getOutputStream());
    }

    String read() throws Exception {
        DebugEvent e = new DebugEvent(null);
        e.readFromStream(phone.getInputStream());
        return e.toString();
    }

    String call() throws Exception {
        // Returns null after 5 seconds, so a missing callback fails the assertion instead of
        // hanging.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void initBuildsDebugInfoFromEtfAndEtd() throws Exception {
        connect(etd);
        // With the ETD the debug info holds source text and the two globals counter and table;
        // without it, both are absent.
        assertTrue(stub.debugInfo.asmContent.contains("counter += step;"));
        assertEquals(2, stub.debugInfo.globalVariables.size());
        connect(null);
        assertTrue(stub.debugInfo.globalVariables.isEmpty());
        assertFalse(stub.debugInfo.asmContent.contains("counter += step;"));
    }

    @Test
    public void interruptsAreResumedOnlyAfterTheListenerReturns() throws Exception {
        connect(etd);
        send(new DebugEvent("int3", 1, 5));
        // The listener sees the function and eip sent, here 1 and 5.
        assertEquals("int3 1 5", call());
        send(new DebugEvent("info", "v = 3"));
        // The info still reaches the listener while it is blocked in int3.
        assertEquals("info v = 3", call());
        phone.setSoTimeout(300);
        // No resume may come while the listener waits; the 300 ms timeout proves it, and 0
        // restores blocking reads.
        assertThrows(SocketTimeoutException.class, this::read);
        phone.setSoTimeout(0);
        synchronized (stub) {
            stub.notify();
        }
        assertEquals("back", call());
        // Resume is sent only after the listener returned.
        assertEquals("resume", read());
        send(new DebugEvent("int4", 2, 9));
        assertEquals("int4 2 9", call());
        assertEquals("resume", read());
        // int5 and int7 are resumed like int4; int6 is left out because it comes from exit, not
        // from a message of its own.
        for (String type : new String[] { "int5", "int7" }) {
            send(new DebugEvent(type, 0, 0));
            assertEquals(type, call());
            assertEquals("resume", read());
        }
        send(new DebugEvent("heap", new String[] { "a", "b" }, new boolean[] { true, false }));
        assertEquals("[a, b][true, false]", call());
        send(new DebugEvent("exit"));
        assertEquals("int6", call());
    }

    @Test
    public void lostPhoneGivesInt6ButDestroyOnlyTellsThePhone() throws Exception {
        connect(etd);
        phone.close();
        // A closed phone connection reaches the listener as int6.
        assertEquals("int6", call());
        connect(etd);
        send(new DebugEvent("int3", 0, 0));
        assertEquals("int3 0 0", call());
        stub.destroy();
        // destroy wakes the blocked listener, sends exit to the phone and gives no further
        // callback, not even int6.
        assertEquals("back", call());
        assertEquals("exit", read());
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void requestsReachThePhone() throws Exception {
        connect(etd);
        stub.changeDebugMode(2);
        stub.addBreakPoint(1, 4, 9);
        stub.delBreakPoint(1, 4, 9);
        // 0x80000001 is negative as an int, so the event prints -2147483647.
        stub.query(0x80000001);
        stub.queryHeap();
        stub.queryAllocTrace(3);
        stub.requestTrace();
        for (String s : new String[] { "mode 2", "addbp 1 4 9", "delbp 1 4 9", "query -2147483647",
                "queryheap", "alloctrace 3", "trace" }) {
            assertEquals(s, read());
        }
    }
}
