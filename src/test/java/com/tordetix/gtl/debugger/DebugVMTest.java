/*
 * Compiles small GTL programs into a temp folder, loads them into a GTLDebugger subclass and runs
 * the VM's init entry directly, checking what it prints and raises without any window. Recorder
 * turns printing into a space-separated buffer and event handling into a list, so each test
 * compares one trimmed string and the events' toString. The second test then feeds the recorded
 * events back through process, while a background thread closes the modal dialogs they open and
 * records their messages.
 */
package com.tordetix.gtl.debugger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

public class DebugVMTest {
    @TempDir
    File dir;

    /** Keeps what the VM prints and queues instead of showing it. */
    static class Recorder extends GTLDebugger {
        /**
         * Each message is followed by one space, so the expected strings are space-joined and trim
         * drops the final space.
         */
        StringBuilder out = new StringBuilder();
        List<DebugEvent> events = new ArrayList<DebugEvent>();

        public void println(String msg) {
            out.append(msg).append(' ');
        }

        /**
         * Called for each event the VM raises; keeping them lets a test assert the queue first and
         * process each event later.
         */
        public void handleEvent(DebugEvent evt) {
            events.add(evt);
        }
    }

    @Test
    public void heapSlotsStayWithTheirObjects() throws Exception {
        // Each Print reads a value stored before later allocations, copies, frees and array reads.
        // Traced: kept gives k1, arr[1] + e gives q + r1, t[1] gives y, the two fresh vectors give
        // size 0 + 0, and p.name gives n1, so each earlier value must still be intact when
        // printed.
        String src = head(4) + String.join("\n",
            "STRUCT P { String name; int x; }",
            "DATA { String none; String kept; String copy; }",
            "FUNCTION void init() {",
            "  kept = \"k\" + 1;",
            "  copy = kept;",
            "  copy = GetLastInput();",
            "  Print(kept);",
            "  String[] arr = new String[2];",
            "  arr[1] = \"q\";",
            "  String e = arr[0];",
            "  e = \"r\" + 1;",
            "  Print(arr[1] + e);",
            "  UWAPSegment u = UWAP_Create(1);",
            "  UWAP_WriteInt(u, 2);",
            "  UWAP_WriteString(u, \"x\");",
            "  UWAP_WriteString(u, \"y\");",
            "  String[] t = UWAP_ReadStrings(u);",
            "  Print(t[1]);",
            "  free(none);",
            "  free(\"f\" + 1);",
            "  Vector v = Vector_Create();",
            "  Vector w = Vector_Create();",
            "  P p = new P;",
            "  p.name = \"n\" + 1;",
            "  Print(\"a\" + 1);",
            "  Print(\"b\" + 1);",
            "  Print(\"c\" + 1);",
            "  PrintInt(Vector_Size(v) + Vector_Size(w));",
            "  Print(p.name);",
            "}", "");
        Recorder debugger = new Recorder();
        try {
            debugger.onLoad(write(dir, "heap.gtl", src).getPath());
            debugger.getVM().execute(DebugVM.INIT);
            assertEquals("k1 qr1 y a1 b1 c1 0 n1", debugger.out.toString().trim());
        } finally {
            debugger.dispose();
        }
    }

    @Test
    public void runsWhatTheCompilerEmits() throws Exception {
        // Expected trace: arr[0] + arr[2] = 10; add through fp gives 42; b is inserted before a,
        // so s + size is b2; the output expects r = {7, 8}, so r[1] prints 8 and r[0] = 7 prints
        // 70 and breaks; t holds 2 strings; r[1] = 8 falls to default, -8.
        String src = head(4) + String.join("\n",
            "DATA { int fp; }",
            "FUNCTION int add(int a, int b) { return a + b; }",
            "FUNCTION void init() {",
            "  int[] arr = new int[] {4, 0, 6};",
            "  if (1 == 1 && arr[2] == 6) { PrintInt(arr[0] + arr[2]); }",
            "  fp = add;",
            "  Print(@fp(2, 40) + \" via pointer\");",
            "  Vector v = Vector_Create();",
            "  Vector_Add(v, \"a\");",
            "  Vector_Insert(v, \"b\", 0);",
            "  String s = Vector_ElementAt(v, 0);",
            "  Print(s + Vector_Size(v));",
            "  UWAPSegment u = UWAP_Create(1);",
            "  UWAP_WriteInts(u, new int[] {7, 8});",
            "  UWAP_WriteInt(u, 2);",
            "  UWAP_WriteString(u, \"x\");",
            "  UWAP_WriteString(u, \"y\");",
            "  int[] r = UWAP_ReadInts(u);",
            "  PrintInt(r[1]);",
            "  String[] t = UWAP_ReadStrings(u);",
            "  PrintInt(Length(t));",
            "  switch (r[0]) { case 6: PrintInt(6); case 7: PrintInt(70); break; default: PrintInt(0); }",
            "  switch (r[1]) { case 1: PrintInt(1); break; case 100: PrintInt(100); break; default: PrintInt(-8); }",
            "  Message(\"hi\", 3);",
            "  PlaySound(5);",
            "}", "");
        Recorder debugger = new Recorder();
        List<Object> shown = new ArrayList<Object>();
        // Polls every 100 ms for a showing modal dialog, records the message of the JOptionPane
        // that is its content pane's first component, and hides it on the event thread, so
        // processing an event does not wait for a user.
        Thread closer = new Thread(() -> {
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing()) {
                        shown.add(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                        SwingUtilities.invokeLater(() -> w.setVisible(false));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        try {
            debugger.onLoad(write(dir, "dbg.gtl", src).getPath());
            debugger.getVM().execute(DebugVM.INIT);
            assertEquals("10 42 via pointer b2 8 2 70 -8", debugger.out.toString().trim());
            // Message and PlaySound reach handleEvent as queued events instead of printing, so
            // they appear here and not in out.
            assertEquals("[message hi 3, playsound 5]", debugger.events.toString());
            closer.start();
            // Each event shows its dialog when processed; the closer records them in turn, so
            // shown holds the Message text first and the PlaySound text, ending in the sound
            // number, second.
            for (DebugEvent evt : debugger.events) {
                evt.process(debugger);
            }
            assertEquals("hi", shown.get(0));
            assertTrue(shown.get(1).toString().endsWith(" 5"), shown.toString());
        } finally {
            closer.interrupt();
            debugger.dispose();
        }
    }
}
