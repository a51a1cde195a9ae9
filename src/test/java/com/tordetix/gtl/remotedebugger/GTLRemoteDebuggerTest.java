/*
 * Tests GTLRemoteDebugger end to end against a PhoneDebugVM running on its own thread and a
 * DebugServer window shared by the class. connect starts the phone, picks out the new debugger
 * window and waits for its first stop; tests then drive it by calling actionPerformed and reading
 * its views, the VM position and the console. Commands that open input dialogs are answered
 * through the Swing components. After each test, dialogs are disposed, the window exits and the
 * phone thread is joined, so the next test starts with one client.
 */
package com.tordetix.gtl.remotedebugger;

import com.tordetix.gtl.debugger.GTLDebuggerTest;
import com.tordetix.gtl.debugger.ui.JListEx;
import com.tordetix.gtl.remotedebugger.device.PhoneDebugVM;
import com.tordetix.gtl.remotedebugger.ui.JCodeView;
import com.tordetix.gtl.remotedebugger.ui.VariableViewListModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static com.tordetix.gtl.compiler.GTLCompilerTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The jobs of issue 5: DebugServer on 32167, the phone stand-in on the loopback address. */
public class GTLRemoteDebuggerTest {
    /**
     * Functions are numbered in order: 0 init, 1 cycle, 2 paint, 3 destroy, as LocateFunc 2 and
     * functions[1] below rely on.
     */
    static final String BODY = "DATA {\nint counter;\nint[] table;\n}\nFUNCTION void init()\n{\n"
        + "counter = 0;\ntable = new int[4];\n}\nFUNCTION void cycle()\n{\nint step;\nstep = 1;\n"
        + "counter += step;\n}\nFUNCTION void paint()\n{\ncounter = counter + 1;\n}\n"
        + "FUNCTION void destroy()\n{\nfree(table);\n}";
    /**
     * A line's index in this list is the number that line() and isSearchResult use for it.
     */
    static final List<String> LINES = Arrays.asList((head(4) + BODY).split("\n"));

    @TempDir
    static File dir;
    static File etf;
    /**
     * Thread running PhoneDebugVM.main for the current test; its walk ends once the phone says
     * exit.
     */
    Thread phone;
    GTLRemoteDebugger d;

    @BeforeAll
    static void start() throws Exception {
        etf = compile(write(dir, "t.gtl", head(4) + BODY), true);
        // One server for all tests; the last test shows it accepting a second phone.
        new DebugServer().setVisible(true);
    }

    @AfterEach
    void close() throws Exception {
        // On the event thread, dialogs left open by ask are closed first, then Exit is sent if the
        // window still shows; joining the phone keeps it from meeting the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog) {
                    w.dispose();
                }
            }
            if (d != null && d.isDisplayable()) {
                act("Exit");
            }
        });
        if (phone != null) {
            phone.join(10000);
        }
    }

    /** Starts the stand-in and returns the window the server opened, once it stops. */
    GTLRemoteDebugger connect() throws Exception {
        // Windows listed before the phone starts are remembered, so a window from an earlier test
        // is not taken for the new one.
        List<Window> old = Arrays.asList(Window.getWindows());
        phone = new Thread(() -> {
            try {
                PhoneDebugVM.main(new String[] { etf.getPath(), "127.0.0.1" });
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        phone.start();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof GTLRemoteDebugger
            && w.isVisible() && !old.contains(w)));
        d = (GTLRemoteDebugger) Arrays.stream(Window.getWindows())
            .filter(w -> w instanceof GTLRemoteDebugger && !old.contains(w)).findFirst().get();
        // The phone walks nothing until it gets a mode, so the first break means the window has
        // sent it.
        waitFor(() -> d.getVMStatus() == GTLRemoteDebugger.DEBUG_BREAKED);
        return d;
    }

    static void waitFor(BooleanSupplier c) throws Exception {
        // Up to 300 polls 50 ms apart, about 15 seconds; the final assert turns a timeout into a
        // failure.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(c.getAsBoolean());
    }

    void act(String cmd) {
        d.actionPerformed(new ActionEvent(d, 0, cmd));
    }

    void stepTo(String cmd, int line) throws Exception {
        act(cmd);
        // The line is checked too, because the status can still read breaked from the previous
        // stop before the command takes effect.
        waitFor(() -> d.getVMStatus() == GTLRemoteDebugger.DEBUG_BREAKED && line() == line);
    }

    int line() {
        int[] ln = (int[]) d.getDebugInfo().lineNumTable[d.getVM().currentFunc];
        // At the int4 stop eip equals the bytecode length, past the table, so the line after the
        // function's last entry is reported.
        return d.getVM().eip >= ln.length ? ln[ln.length - 1] + 1 : ln[d.getVM().eip];
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            // Depth first, in component order; the first match wins, null if none.
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    String console() {
        return find(d, JTextArea.class).getText();
    }

    /** Runs a command that asks for input, answers the dialog and returns the message shown next, if any. */
    String ask(String cmd, String answer, boolean expectMessage) throws Exception {
        // invokeLater keeps the caller free while the modal dialog blocks the event thread; the
        // assignment in anyMatch only captures the dialog, as it is never null.
        SwingUtilities.invokeLater(() -> act(cmd));
        JDialog[] dlg = new JDialog[1];
        BooleanSupplier shown = () -> Arrays.stream(Window.getWindows())
            .anyMatch(w -> w instanceof JDialog && w.isVisible() && (dlg[0] = (JDialog) w) != null);
        waitFor(shown);
        SwingUtilities.invokeAndWait(() -> {
            // The first text field is filled and the first button found is clicked.
            find(dlg[0], JTextField.class).setText(answer);
            find(dlg[0], JButton.class).doClick();
        });
        if (!expectMessage) {
            return null;
        }
        waitFor(shown);
        // The follow-up is a second dialog whose JOptionPane holds the message.
        String msg = String.valueOf(find(dlg[0], JOptionPane.class).getMessage());
        SwingUtilities.invokeAndWait(() -> find(dlg[0], JButton.class).doClick());
        return msg;
    }

    @Test
    public void windowShowsSourceStoppedOnFirstLine() throws Exception {
        connect();
        JCodeView view = find(d, JCodeView.class);
        assertEquals(LINES.size(), view.getModel().getSize());
        assertEquals("counter += step;", view.getModel().getElementAt(LINES.indexOf("counter += step;")));
        // The window first stops on the first statement of init.
        assertEquals(LINES.indexOf("counter = 0;"), line());
        assertTrue(console().contains("客户端连接成功"));
    }

    @Test
    public void stepRunToBreakpointNextAndPause() throws Exception {
        connect();
        stepTo("Step", LINES.indexOf("table = new int[4];"));
        int bp = LINES.indexOf("counter += step;");
        d.toggleBreakPoint(bp);
        // Run stops on the breakpoint in cycle.
        stepTo("Run", bp);
        act("Next");
        // Next leaves the VM at the end of cycle, where eip equals its bytecode length.
        waitFor(() -> d.getVMStatus() == GTLRemoteDebugger.DEBUG_BREAKED
            && d.getVM().eip == d.getDebugInfo().functions[1].bytecode.length);
        act("Run");
        act("Pause");
        waitFor(() -> d.getVMStatus() == GTLRemoteDebugger.DEBUG_BREAKED);
        d.toggleBreakPoint(bp);
        act("Run");
        // With the breakpoint cleared, Run lets the phone finish and exit, which closes the
        // window.
        waitFor(() -> !d.isDisplayable());
    }

    @Test
    public void runClickedAsSoonAsAStopEnablesItResumes() throws Exception {
        connect();
        // Clicks Run while the next stop is still enabling its commands, before it waits.
        GTLDebuggerTest.clickWhenRunIsEnabled(d, () -> act("Run"));
        act("Step");
        // The window closing shows that the early Run resumed the VM rather than being lost.
        waitFor(() -> !d.isDisplayable());
    }

    @Test
    public void findsAndLocates() throws Exception {
        connect();
        ask("Find", "counter", false);
        // Find starts at the declaration of counter; FindNext then moves to its first use.
        waitFor(() -> d.isSearchResult(LINES.indexOf("int counter;")));
        act("FindNext");
        assertTrue(d.isSearchResult(LINES.indexOf("counter = 0;")));
        // A term not found yields a message made of a fixed prefix and the term.
        assertEquals("未找到zzz", ask("Find", "zzz", true));
        ask("FindVariable", "table", false);
        JListEx vars = find(d, JListEx.class);
        waitFor(() -> vars.getSelectedIndex() >= 0);
        assertEquals("table", ((VariableViewListModel) vars.getModel()).getVariableAt(vars.getSelectedIndex()).name);
        assertEquals("未找到zzz", ask("FindVariable", "zzz", true));
        ask("LocateFunc", "2", false);
        waitFor(() -> d.isSearchResult(LINES.indexOf("counter = counter + 1;")));
        ask("LocateLine", "3", false);
        // LocateLine takes 1-based numbers: entering 3 marks index 2.
        waitFor(() -> d.isSearchResult(2));
    }

    @Test
    public void printsValuesHeapAllocationAndTrace() throws Exception {
        connect();
        JListEx vars = find(d, JListEx.class);
        VariableViewListModel m = (VariableViewListModel) vars.getModel();
        waitFor(() -> m.getSize() > 0);
        d.rowDoubleClicked(vars, 0);
        // The phone's memory starts zeroed, so the first variable prints as 0 after its address in
        // hex.
        waitFor(() -> console().contains("0x" + Integer.toHexString(m.getVariableAddressAt(0)) + " = 0"));
        int newLine = LINES.indexOf("table = new int[4];");
        stepTo("Step", newLine);
        act("Step");
        // One more step walks the phone past the ALLOC for table, which takes dynamic heap slot 3,
        // the first slot it hands out.
        waitFor(() -> d.getVMStatus() == GTLRemoteDebugger.DEBUG_BREAKED && line() != newLine);
        act("QueryHeap");
        JFrame[] heap = new JFrame[1];
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JFrame
            && "动态堆".equals(((JFrame) w).getTitle()) && w.isVisible() && (heap[0] = (JFrame) w) != null));
        JListEx rows = find(heap[0], JListEx.class);
        // The phone sends "3: int[]" with a used flag, shown by the heap list as [used].
        assertEquals("3: int[][used]", rows.getModel().getElementAt(3));
        rows.setSelectedIndex(3);
        d.rowDoubleClicked(rows, 3);
        // The allocation site is reported as function 0, init, where the NEW was walked.
        waitFor(() -> console().contains("堆 3 分配于 函数 0"));
        act("ShowTrace");
        waitFor(() -> console().contains("调用栈: 函数 " + d.getVM().currentFunc));
        heap[0].dispose();
    }

    @Test
    public void windowClosesWhenPhoneEndsAndServerTakesTheNext() throws Exception {
        GTLRemoteDebugger first = connect();
        act("Run");
        // With no breakpoints, Run lets the phone finish, and the window closes when it exits.
        waitFor(() -> !first.isDisplayable());
        phone.join(10000);
        // The server opens a new window for the next phone, stopped again at init's first
        // statement.
        assertNotSame(first, connect());
        assertEquals(LINES.indexOf("counter = 0;"), line());
    }
}
