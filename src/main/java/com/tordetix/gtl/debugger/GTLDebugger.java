package com.tordetix.gtl.debugger;

import com.tordetix.gtl.compiler.GTLCompiler;
import com.tordetix.gtl.debugger.ui.CodeViewListModel;
import com.tordetix.gtl.debugger.ui.CodeViewRenderer;
import com.tordetix.gtl.debugger.ui.CommonMetalTheme;
import com.tordetix.gtl.debugger.ui.EventViewRenderer;
import com.tordetix.gtl.debugger.ui.GUIUtils;
import com.tordetix.gtl.debugger.ui.JCodeView;
import com.tordetix.gtl.debugger.ui.JListEx;
import com.tordetix.gtl.debugger.ui.SimulateCanvas;
import com.tordetix.gtl.debugger.ui.StackViewListModel;
import com.tordetix.gtl.debugger.ui.StackViewRenderer;
import com.tordetix.gtl.debugger.ui.VariableViewListModel;
import com.tordetix.gtl.debugger.ui.VariableViewRenderer;
import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.decompiler.GTLDeCompiler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.metal.MetalLookAndFeel;

import pip.ImageSet;

/**
 * GTL调试器。
 */
public class GTLDebugger extends JFrame implements ActionListener, DebugVMListener, JListEx.NotifyListener {
   /**
    * 载入文件对话框。
    */
   private JFileChooser loadChooser = null;

   /**
    * 虚拟机。
    */
   private DebugVM vm;
   /**
    * 虚拟机运行线程。
    */
   private DebugVMRunner runner;
   /**
    * 调试器环境。
    */
   private DebugEnv env;

   // 菜单项.

   private ImageIcon iconLoad;

   private ImageIcon iconEmpty;

   private ImageIcon iconRun;

   private ImageIcon iconStep;

   private ImageIcon iconNext;

   private ImageIcon iconStop;

   private JToolBar toolbar;

   private JButton btnLoad;

   private JButton btnRun;

   private JButton btnStep;

   private JButton btnNext;

   private JButton btnStop;

   // 用户界面.

   private JSplitPane mainPane;

   /**
    * Holds the code view above the console; ContentPane keeps this divider's distance from the
    * bottom the same when the window is resized.
    */
   private JSplitPane leftPane;

   private JSplitPane topRightPane;

   private JSplitPane rightPane;

   /**
    * Replaced by a new JCodeView on every load, so code must read this field each time rather than
    * keep an older reference.
    */
   private JCodeView fileView;

   /**
    * Set by onLoad to the ETF actually loaded, so after a .gtl pick it holds the compiled output,
    * not the source.
    */
   private File file;

   /**
    * Null until the first successful onLoad; updateCommands enables debug commands only when this
    * is non-null, and ensureBreakVisible and int3 read its lineNumTable.
    */
   private ETFDebugInfo debugInfo;

   /**
    * Read-only log written by println and emptied by the Clear command.
    */
   private JTextArea console;

   /**
    * Package-visible, unlike the other views; repaintSimulator hands it each newly painted buffer.
    */
   SimulateCanvas simulator;

   private JList eventView;

   /**
    * Its StackViewListModel changes only through the explicit update() calls in onLoad and
    * resetStatus.
    */
   private JList stackView;

   /**
    * A JListEx rather than a JList so that double-clicks reach rowDoubleClicked through the
    * NotifyListener registered in initComponents.
    */
   private JListEx variableView;

   // 虚拟机运行状态.

   private int vmstatus;

   /**
    * 虚拟机的状态：未运行。
    */
   public final static int DEBUG_INIT = 0;

   /**
    * 虚拟机的状态：正在运行。
    */
   public final static int DEBUG_RUNNING = 1;

   /**
    * 虚拟机的状态：程序断点。
    */
   public final static int DEBUG_BREAKED = 2;

   /**
    * 虚拟机的状态：事件队列。
    */
   public final static int DEBUG_EVENT = 3;

   /**
    * 当前调试的模式。
    */
   private int debugMode = MODE_RUN;

   /**
    * 调试模式：运行程序。
    */
   public final static int MODE_RUN = 0;

   /**
    * 调试模式：单步执行。
    */
   public final static int MODE_STEP = 1;

   /**
    * 调试模式：运行到本时间片结束。
    */
   public final static int MODE_NEXT = 2;

   /**
    * 事件队列。
    */
   private DefaultListModel eventList;

   /**
    * 激活事件。
    */
   private int activeEvent;

   // 程序断点.

   /**
    * 断点列表。
    */
   private ArrayList breakPoints = new ArrayList();
   
   // 已载入的文件.
   
   File lastFile;

   /**
    * 构造函数。
    */
   public GTLDebugger() {
      // Reads lastFile from the config file; on any failure lastFile stays null.
      loadConfig();

      env = new DebugEnv(this);
      // Must come before setVMStatus below, because updateCommands uses the menu items and buttons
      // created here.
      initComponents();
      vm = new DebugVM(this);
      // The VM starts with no program; onLoad initialises it again with real debug info.
      vm.init(null);
      this.activeEvent = 0;
      this.setVMStatus(DEBUG_INIT);
   }

   /**
    * 获得虚拟机。
    * @return 虚拟机。
    */
   public DebugVM getVM() {
      return vm;
   }

   /**
    * 获得虚拟机运行状态。
    * @return 虚拟机运行状态。
    */
   public int getVMStatus() {
      return vmstatus;
   }

   /**
    * 设置虚拟机运行状态。
    * @param stat 虚拟机运行状态。
    */
   public void setVMStatus(int stat) {
      vmstatus = stat;
      // All status changes made through here keep the enabled state of commands in line with
      // vmstatus.
      updateCommands();
   }

   /**
    * 获得调试器环境。
    * @return 调试器环境。
    */
   public DebugEnv getEnv() {
      return env;
   }

   /**
    * 获得调试信息。
    * @return 调试信息。
    */
   public ETFDebugInfo getDebugInfo() {
      return debugInfo;
   }

   /**
    * 获得活动事件号。
    * @return 活动事件号。
    */
   public int getActiveEvent() {
      return activeEvent;
   }

   // ---------------- 程序断点 ----------------

   /**
    * 检查指定的行是否是程序断点。
    * @param lineNum 行数。
    * @return 是否是程序断点。
    */
   public boolean isBreakPoint(int lineNum) {
      // indexOf compares with equals, so a new Integer with the same value matches the stored one.
      if (breakPoints.indexOf(new Integer(lineNum)) != -1) {
         return true;
      }
      return false;
   }

   /**
    * 设置或取消指定的程序断点。
    * @param lineNum 行数。
    */
   public void toggleBreakPoint(int lineNum) {
      Integer p = new Integer(lineNum);
      int ind = breakPoints.indexOf(p);
      // A line already present is removed and an absent one appended, so toggling never puts
      // duplicates in the list.
      if (ind >= 0) {
         breakPoints.remove(ind);
      }
      else {
         breakPoints.add(p);
      }
      // Repaints the code view so the changed breakpoint shows at once.
      fileView.repaint();
   }

   // ---------------- 控制台操作 ----------------

   /**
    * 将消息显示在控制台中。
    * @param msg 消息内容。
    */
   public void println(String msg) {
      // Each message becomes its own CRLF-terminated line.
      console.append(msg + "\r\n");
      // Scrolling to a 1x1 rectangle on the last pixel row keeps the newest text in view.
      console.scrollRectToVisible(new Rectangle(0, console.getHeight() - 1, 1, 1));
   }

   // ---------------- 菜单 ----------------

   /**
    * 载入图标。
    */
   private void loadImages() {
      // A failure is only printed; icons that failed to load stay null, and the menu and toolbar
      // are still built with them.
      try {
         iconLoad = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/load.gif");
         iconEmpty = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/empty.gif");
         iconRun = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/run.gif");
         iconStep = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/step.gif");
         iconNext = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/next.gif");
         iconStop = GUIUtils.getImageIcon("/com/tordetix/gtl/debugger/images/stop.gif");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * 菜单项。
    */
   private JMenuBar menubar;

   private JMenuItem miLoad;

   private JMenuItem miClear;

   private JMenuItem miExit;

   private JMenuItem miRun;

   private JMenuItem miStep;

   private JMenuItem miNext;

   private JMenuItem miStop;

   /**
    * 创建菜单。
    */
   private void createMenu() {
      menubar = new JMenuBar();

      JMenu menu = new JMenu("文件(F)");
      menu.setMnemonic('F');
      menubar.add(menu);

      // The "Load" string here matches the command actionPerformed tests, and the toolbar button
      // uses the same string, so both routes reach the same handler.
      miLoad = GUIUtils.createMenuItem("打开(O)...", 'O', "Load", iconLoad);
      miLoad.addActionListener(this);
      menu.add(miLoad);

      miClear = GUIUtils.createMenuItem("清除日志(C)", 'C', "Clear", iconEmpty);
      miClear.addActionListener(this);
      menu.add(miClear);

      menu.addSeparator();
      miExit = GUIUtils.createMenuItem("退出(X)", 'X', "Exit", iconEmpty);
      miExit.addActionListener(this);
      menu.add(miExit);

      menu = new JMenu("调试(D)");
      menu.setMnemonic('D');
      menubar.add(menu);

      miRun = GUIUtils.createMenuItem("运行(R)", 'R', "Run", iconRun);
      miRun.addActionListener(this);
      menu.add(miRun);

      miStep = GUIUtils.createMenuItem("单步(S)", 'S', "Step", iconStep);
      miStep.addActionListener(this);
      menu.add(miStep);

      miNext = GUIUtils.createMenuItem("下一时间片(N)", 'N', "Next", iconNext);
      miNext.addActionListener(this);
      menu.add(miNext);

      miStop = GUIUtils.createMenuItem("停止(T)", 'T', "Stop", iconStop);
      miStop.addActionListener(this);
      menu.add(miStop);

      this.setJMenuBar(menubar);
   }

   /**
    * 创建工具条。
    */
   private void createToolbar() {
      toolbar = new JToolBar("工具条");

      // Toolbar buttons reuse the menu's command strings, so each button and its menu item run
      // identical code in actionPerformed.
      btnLoad = GUIUtils.createToolButton(iconLoad, "载入ETF文件", "Load");
      btnLoad.addActionListener(this);
      toolbar.add(btnLoad);

      toolbar.addSeparator();

      btnRun = GUIUtils.createToolButton(iconRun, "开始/继续运行", "Run");
      btnRun.addActionListener(this);
      toolbar.add(btnRun);

      btnStep = GUIUtils.createToolButton(iconStep, "单步执行", "Step");
      btnStep.addActionListener(this);
      toolbar.add(btnStep);

      btnNext = GUIUtils.createToolButton(iconNext, "运行到本时间片结束", "Next");
      btnNext.addActionListener(this);
      toolbar.add(btnNext);

      btnStop = GUIUtils.createToolButton(iconStop, "停止运行", "Stop");
      btnStop.addActionListener(this);
      toolbar.add(btnStop);
   }

   // ---------------- 用户界面 ----------------

   private void initComponents() {
      // Icons must load before the menu and toolbar, which take them as arguments.
      loadImages();
      createMenu();
      createToolbar();

      // 主面板.

      fileView = new JCodeView(this, new CodeViewListModel(""));
      fileView.setCellRenderer(new CodeViewRenderer(this));
      console = new JTextArea();
      console.setEditable(false);
      simulator = new SimulateCanvas(this);
      // repaintSimulator draws into a buffer two pixels smaller each way, so at this preferred
      // size the drawing area is 176x208, the same ScreenSize onLoad passes to the compiler.
      simulator.setPreferredSize(new Dimension(178, 210));

      JDialog simDlg = new JDialog(this, false);
      simDlg.getContentPane().add(simulator);
      simDlg.pack();
      simDlg.setLocation(300, 200);
      // The simulator window ignores the close button and stays up as long as its owner frame.
      simDlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      simDlg.setTitle("模拟器窗口");
      simDlg.setResizable(false);
      simDlg.setVisible(true);

      leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      leftPane.setDividerSize(8);
      // With the 800x600 frame set below, the code view gets about the top 400 pixels and the
      // console the rest.
      leftPane.setDividerLocation(400);
      leftPane.setOneTouchExpandable(true);
      leftPane.setTopComponent(new JScrollPane(fileView));
      leftPane.setBottomComponent(new JScrollPane(console));

      // 次面板.

      eventList = new DefaultListModel();
      eventView = new JList(eventList);
      eventView.setCellRenderer(new EventViewRenderer(this));
      JScrollPane eventPane = new JScrollPane(eventView);
      stackView = new JList(new StackViewListModel(this));
      stackView.setCellRenderer(new StackViewRenderer(this));
      JScrollPane stackPane = new JScrollPane(stackView);

      topRightPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      topRightPane.setDividerSize(8);
      topRightPane.setDividerLocation(200);
      topRightPane.setOneTouchExpandable(true);
      topRightPane.setTopComponent(eventPane);
      topRightPane.setBottomComponent(stackPane);

      variableView = new JListEx(new VariableViewListModel(this));
      variableView.setCellRenderer(new VariableViewRenderer(this));
      variableView.addNotifyListener(this);
      JScrollPane variablePane = new JScrollPane(variableView);

      rightPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      rightPane.setDividerSize(8);
      rightPane.setDividerLocation(400);
      rightPane.setOneTouchExpandable(true);
      rightPane.setTopComponent(topRightPane);
      rightPane.setBottomComponent(variablePane);

      // 外层面板.

      mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      mainPane.setDividerSize(8);
      mainPane.setDividerLocation(600);
      mainPane.setOneTouchExpandable(true);
      mainPane.setLeftComponent(leftPane);
      mainPane.setRightComponent(rightPane);

      // 根面板以及控件.

      this.setContentPane(new ContentPane());
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(toolbar, BorderLayout.NORTH);
      getContentPane().add(mainPane, BorderLayout.CENTER);
      this.setBounds(0, 0, 800, 600);
      GUIUtils.centerWindow(this);
      // Closing is routed through eventHandler so that onExit saves the config before the window
      // goes away.
      this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      this.addWindowListener(eventHandler);
      this.setTitle("GTL调试器");
   }

   /**
    * 内容面板。
    */
   private class ContentPane extends JPanel {
      @Override
      public void doLayout() {
         // Before the first real layout the split pane has no height, so there is no divider
         // distance to keep.
         if (leftPane.getHeight() == 0) {
            super.doLayout();
            return;
         }
         // Distances are measured from the bottom and right edges: with a height of 500 and the
         // divider at 400, split1 is 100, and after growing to 700 the divider is put back at 600.
         int split1 = leftPane.getHeight() - leftPane.getDividerLocation();
         int split2 = mainPane.getWidth() - mainPane.getDividerLocation();
         super.doLayout();
         // Dividers are moved back later, after super.doLayout has given the split panes their new
         // sizes.
         new LayoutThread(split1, split2).start();
      }
   }

   /**
    * 布局线程。稍后在事件线程中恢复分隔条到底部和右侧的距离。
    */
   private class LayoutThread extends Thread {
      private int split1;

      private int split2;

      public LayoutThread(int s1, int s2) {
         split1 = s1;
         split2 = s2;
      }

      @Override
      public void run() {
         try {
            // The 50 ms pause lets the pending layout finish first; an interrupt only ends the
            // sleep early.
            sleep(50);
         } catch (Exception e) {
         }
         // The divider changes are made on the event thread, as Swing requires.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               mainPane.setDividerLocation(mainPane.getWidth() - split2);
               leftPane.setDividerLocation(leftPane.getHeight() - split1);
            }
         });
      }
   }

   private void updateCommands() {
      // Run, Step and Next need a loaded program and a VM that is not running, so they are enabled
      // while paused at a breakpoint or event; Stop needs a VM that has started.
      miRun.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      miStep.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      miNext.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      miStop.setEnabled(debugInfo != null && vmstatus != DEBUG_INIT);
      btnRun.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      btnStep.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      btnNext.setEnabled(debugInfo != null && vmstatus != DEBUG_RUNNING);
      btnStop.setEnabled(debugInfo != null && vmstatus != DEBUG_INIT);
   }

   // ---------------- 事件处理 ----------------

   /**
    * 实现 {@link ActionListener} 事件收听。
    */
   public void actionPerformed(ActionEvent e) {
      try {
         // Any exception from a handler is printed and shown in an error dialog instead of
         // reaching Swing.
         String cmd = e.getActionCommand();
         if ("Load".equals(cmd)) {
            onLoad(null);
         }
         else if ("Clear".equals(cmd)) {
            console.setText("");
         }
         else if ("Exit".equals(cmd)) {
            onExit();
         }
         else if ("Run".equals(cmd)) {
            onRun();
         }
         else if ("Step".equals(cmd)) {
            onStep();
         }
         else if ("Next".equals(cmd)) {
            onNext();
         }
         else if ("Stop".equals(cmd)) {
            onStop();
         }
      } catch (Exception e1) {
         e1.printStackTrace();
         GUIUtils.showErrorDialog(GTLDebugger.this, e1.toString());
      }
   }

   // ---------------- 筛选器 ----------------

   /**
    * ETF文件筛选器。
    */
   private static class ETFFileFilter extends FileFilter {
      @Override
      public boolean accept(File f) {
         // Directories are accepted so the user can move between folders; the extension test
         // ignores case, so "GAME.ETF" matches.
         if (f.isDirectory() || f.getName().toLowerCase().endsWith(".etf")) {
            return true;
         }
         return false;
      }

      @Override
      public String getDescription() {
         return "ETF文件 (*.etf)";
      }
   }

   /**
    * GTL文件筛选器。
    */
   private static class GTLFileFilter extends FileFilter {
      @Override
      public boolean accept(File f) {
         // Same rule as ETFFileFilter, for .gtl sources that onLoad compiles before loading.
         if (f.isDirectory() || f.getName().toLowerCase().endsWith(".gtl")) {
            return true;
         }
         return false;
      }

      @Override
      public String getDescription() {
         return "GTL文件 (*.gtl)";
      }
   }

   // ---------------- 文件操作 ----------------

   /**
    * 载入对话框。
    * @param input 输入参数，或为空。
    */
   public void onLoad(String input) throws Exception {
      File etf;
      // A non-null input, as passed from main, skips the dialog.
      if (input != null) {
         etf = new File(input);
      }
      else {
         // The chooser is built once and reused, so it keeps the folder last browsed in this
         // session; lastFile only sets the starting folder the first time.
         if (loadChooser == null) {
            loadChooser = new JFileChooser();
            if (lastFile != null) {
               loadChooser.setCurrentDirectory(lastFile.getParentFile());
            }
            loadChooser.addChoosableFileFilter(new ETFFileFilter());
            loadChooser.addChoosableFileFilter(new GTLFileFilter());
         }
         // Cancelling leaves the current program, VM and views untouched.
         if (loadChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
         }
         etf = loadChooser.getSelectedFile();
      }
      
      // Records the file the user picked, even a .gtl source, and this is what saveConfig writes
      // on exit.
      lastFile = etf;
      // .gtl sources are compiled to an ETF first with a fixed 176x208 screen size; from here on
      // etf names the compiled file.
      if (etf.getName().toLowerCase().endsWith(".gtl")) {
         // 先将GTL源文件编译为ETF.
      	HashMap params = new HashMap();
		params.put("ScreenSize", "176x208");
      	GTLCompiler compiler = new GTLCompiler("c:/program files/j2me-polish2", "GenericMidp2", "Generic/midp2", params);
		etf = compiler.compile(etf, true, new HashSet(), new HashMap());
      }
      
      ImageSet.rootPath = etf.getParentFile();
      // If this throws, nothing below runs, so the previous program and VM stay in place, though
      // lastFile and ImageSet.rootPath already refer to the new file.
      ETFDebugInfo debugInf = new GTLDeCompiler().decompile(etf);
      // The old runner is stopped and joined before the VM is destroyed and initialised again, so
      // its thread is no longer running in vm.
      stopRunner();
      vm.destroy();
      vm.init(debugInf);

      file = etf;
      debugInfo = debugInf;

      // A new code view is built from the assembly listing in the debug info and swapped into the
      // split pane.
      fileView = new JCodeView(this, new CodeViewListModel(debugInfo.asmContent));
      fileView.setCellRenderer(new CodeViewRenderer(this));
      leftPane.setTopComponent(new JScrollPane(fileView));
      eventList.clear();
      // Breakpoints are line numbers in the old listing, so they are cleared rather than carried
      // over.
      breakPoints.clear();
      ((StackViewListModel) stackView.getModel()).update();
      ((VariableViewListModel) variableView.getModel()).update();

      debugMode = MODE_RUN;
      this.activeEvent = 0;
      // Has the same effect as setVMStatus(DEBUG_INIT); updateCommands then enables Run, Step and
      // Next because debugInfo is now set.
      this.vmstatus = DEBUG_INIT;
      updateCommands();
   }

   /**
    * 调试器退出处理。
    */
   private void closeDebugger() {
      // When started from main the whole JVM ends; otherwise the runner is told to stop and only
      // this frame is disposed.
      if (isStandalone) {
         System.exit(0);
      }
      else {
         if (runner != null) {
            runner.stopRunning();
            runner = null;
         }
         dispose();
      }
   }

   private void onExit() throws Exception {
      // The config is saved first because closeDebugger may end the process with System.exit.
      saveConfig();
      closeDebugger();
   }

   private void loadConfig() {
      String path = System.getProperty("user.home");
      FileInputStream fis = null;
      try {
         // The file holds one UTF string, the absolute path written by saveConfig; a missing or
         // unreadable file only prints a stack trace.
         fis = new FileInputStream(new File(path, "ParadiseGtldebugger.dat"));
         DataInputStream dis = new DataInputStream(fis);
         lastFile = new File(dis.readUTF());
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (IOException e) {
            }
         }
      }
   }
   
   private void saveConfig() {
      // Nothing is written when no file was loaded, so an existing config outlives a session that
      // loaded nothing.
      if (lastFile != null) {
         String path = System.getProperty("user.home");
         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(new File(path, "ParadiseGtldebugger.dat"));
            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeUTF(lastFile.getAbsolutePath());
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            if (fos != null) {
               try {
                  fos.close();
               } catch (IOException e) {
               }
            }
         }
      }
   }

   // ---------------- 调试操作 ----------------

   /**
    * 运行程序。
    */
   private void onRun() {
      // From DEBUG_INIT a new runner thread starts the program; in any other status the paused
      // runner is resumed instead.
      if (vmstatus == DEBUG_INIT) {
         debugMode = MODE_RUN;
         runner = new DebugVMRunner(this);
         runner.start();
         setVMStatus(DEBUG_RUNNING);
         // go() lets the new thread start whether or not it has reached its wait yet.
         runner.go();
      }
      else {
         // debugMode is set before notify so the resumed thread sees the new mode as soon as it
         // returns from wait.
         debugMode = MODE_RUN;
         try {
            // notify must be called while holding runner's monitor, the same object the paused
            // thread waits on in int3, int4 or processEvents.
            synchronized (runner) {
               runner.notify();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * 执行单步操作。
    */
   private void onStep() {
      // Same start-or-resume pattern as onRun, but MODE_STEP makes int3 pause at every new source
      // line.
      if (vmstatus == DEBUG_INIT) {
         debugMode = MODE_STEP;
         runner = new DebugVMRunner(this);
         runner.start();
         setVMStatus(DEBUG_RUNNING);
         runner.go();
      }
      else {
         debugMode = MODE_STEP;
         try {
            synchronized (runner) {
               runner.notify();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * 运行到下一时间片。
    */
   private void onNext() {
      // Same start-or-resume pattern with MODE_NEXT, the mode in which int4 pauses.
      if (vmstatus == DEBUG_INIT) {
         debugMode = MODE_NEXT;
         runner = new DebugVMRunner(this);
         runner.start();
         setVMStatus(DEBUG_RUNNING);
         runner.go();
      }
      else {
         debugMode = MODE_NEXT;
         try {
            synchronized (runner) {
               runner.notify();
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * 停止运行。
    */
   private void onStop() {
      // Sets the VM up again from the loaded file once the runner is gone, then returns every
      // view to the not-started state.
      stopRunner();
      vm.init(debugInfo);
      resetStatus();
   }

   /**
    * Stops the runner thread if one exists and waits for it to leave the VM.
    */
   private void stopRunner() {
      if (runner != null) {
         // join waits for the thread to end, so vm can be destroyed or initialised afterwards
         // without that thread still running in it; an interrupted join is ignored and runner is
         // cleared anyway.
         runner.stopRunning();
         try {
            runner.join();
         } catch (InterruptedException e) {
         }
         runner = null;
      }
   }

   /**
    * 重置状态。
    */
   private void resetStatus() {
      // Clears runner without stopping it; onStop, the only caller, has already stopped and joined
      // it.
      runner = null;
      // Back in DEBUG_INIT, the next Run, Step or Next creates a fresh runner, and Stop is
      // disabled.
      setVMStatus(DEBUG_INIT);
      fileView.repaint();
      eventList.clear();
      ((StackViewListModel) stackView.getModel()).update();
      ((VariableViewListModel) variableView.getModel()).update();
      this.activeEvent = 0;
   }

   /**
    * 确保当前断点可见。
    */
   private void ensureBreakVisible() {
      // While events are processed there is no current instruction to show, so only a repaint is
      // done.
      if (vmstatus == DEBUG_EVENT) {
         repaint();
      }
      else {
         int noweip = vm.eip;
         // Each function's int[] maps an instruction index to a line in the listing.
         int[] lineNums = (int[]) debugInfo.lineNumTable[vm.currentFunc];
         int thisNum;
         if (noweip >= lineNums.length) {
            thisNum = lineNums[lineNums.length - 1] + 1;
         }
         else {
            thisNum = lineNums[noweip];
         }
         fileView.ensureIndexIsVisible(thisNum);
         repaint();
      }
   }

   // ---------------- 事件过程 ----------------

   private ArrayList lastEventList = null;

   /**
    * 执行事件的处理。
    */
   public void processEvents() throws Exception {
      // A copy of the queue is taken before it is drained.
      lastEventList = new ArrayList();
      for (int i = 0; i < eventList.size(); i++) {
         lastEventList.add(eventList.get(i));
      }
      // Events are taken from the head one at a time and removed only after process returns, so
      // events queued meanwhile are run in the same loop.
      while (eventList.size() > 0) {
         // In step mode each event waits for a user command first, with status DEBUG_EVENT so
         // ensureBreakVisible only repaints.
         if (debugMode == MODE_STEP) {
            synchronized (runner) {
               this.setVMStatus(DEBUG_EVENT);
               ensureBreakVisible();
               runner.wait();
            }
         }
         DebugEvent evt = (DebugEvent) eventList.get(0);
         evt.process(this);
         eventList.remove(0);
      }
      // Once the queue is empty the status returns to DEBUG_RUNNING, disabling Run, Step and Next
      // again.
      this.setVMStatus(DEBUG_RUNNING);
   }

   // ---------------- 断点处理 ----------------

   public void int3() throws Exception {
      int eip = vm.eip;
      int[] lineNums = (int[]) debugInfo.lineNumTable[vm.currentFunc];

      // 检查此行是否和上一行相同，是则直接跳过.
      if (eip > 0 && eip < lineNums.length && lineNums[eip - 1] == lineNums[eip]) {
         return;
      }

      // In step mode every new line pauses. Other modes pause only on lines in breakPoints. The
      // pause blocks this thread on the runner's monitor until onRun, onStep or onNext calls
      // notify. The monitor is held from the moment the commands are enabled, so that notify
      // waits until this thread is in runner.wait() and is not lost.
      if (debugMode == MODE_STEP) {
         synchronized (runner) {
            setVMStatus(DEBUG_BREAKED);
            ensureBreakVisible();
            ((VariableViewListModel) variableView.getModel()).update();
            runner.wait();
         }
      }
      else {
         // Outside step mode only the current line is checked, using the same past-the-end rule as
         // ensureBreakVisible.
         int nowLineNum;
         if (eip >= lineNums.length) {
            nowLineNum = lineNums[lineNums.length - 1] + 1;
         }
         else {
            nowLineNum = lineNums[eip];
         }
         if (isBreakPoint(nowLineNum)) {
            synchronized (runner) {
               setVMStatus(DEBUG_BREAKED);
               ensureBreakVisible();
               ((VariableViewListModel) variableView.getModel()).update();
               runner.wait();
            }
         }
      }
   }

   public void int4() throws Exception {
      // Pauses only in MODE_NEXT and only while vm.currentFunc is not -1, using the same monitor
      // handshake as int3; in any other case execution continues.
      if (debugMode == MODE_NEXT && vm.currentFunc != -1) {
         synchronized (runner) {
            setVMStatus(DEBUG_BREAKED);
            ensureBreakVisible();
            ((VariableViewListModel) variableView.getModel()).update();
            runner.wait();
         }
      }
   }

   /**
    * 是否需要更新变量显示。
    */
   private boolean needUpdateVariableList = false;
   
   public void int5() throws Exception {
      needUpdateVariableList = true;
   }

   public void handleEvent(DebugEvent event) {
      // Events are only queued here; processEvents runs them later, in arrival order.
      eventList.addElement(event);
   }

   // ---------------- 调试功能 ----------------

   /**
    * 执行模拟器重绘。
    */
   public void repaintSimulator() {
      // Each call makes a new buffer, fills it black and lets the program paint into it through
      // env's Graphics before handing it to the canvas.
      BufferedImage buffer = new BufferedImage(simulator.getWidth() - 2, simulator.getHeight() - 2, BufferedImage.TYPE_INT_ARGB);
      Graphics g = buffer.getGraphics();
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
      env.setGraphics(g);
      // The program's PAINT entry runs on the calling thread, drawing into the buffer through env.
      vm.execute(DebugVM.PAINT);
      simulator.setBuffer(buffer);
      simulator.repaint();
   }

   // ---------------- JListEx收听事件 ----------------

   public void rowDoubleClicked(JListEx source, int rowNo) {
      // Only double-clicks in the variable view are handled; other lists are ignored.
      if (source == variableView) {
         Object obj = ((VariableViewListModel) variableView.getModel()).getObjectAt(rowNo);
         if (obj == null) {
            return;
         }
         String[] values;
         // Only boolean, byte, short and int arrays are expanded; null and any other object print
         // nothing.
         if (obj instanceof boolean[]) {
            boolean[] arr = (boolean[]) obj;
            values = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
               values[i] = String.valueOf(arr[i]);
            }
         }
         else if (obj instanceof byte[]) {
            byte[] arr = (byte[]) obj;
            values = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
               values[i] = String.valueOf(arr[i]);
            }
         }
         else if (obj instanceof short[]) {
            short[] arr = (short[]) obj;
            values = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
               values[i] = String.valueOf(arr[i]);
            }
         }
         else if (obj instanceof int[]) {
            int[] arr = (int[]) obj;
            values = new String[arr.length];
            for (int i = 0; i < arr.length; i++) {
               values[i] = String.valueOf(arr[i]);
            }
         }
         else {
            return;
         }

         // Each element goes on its own line: an int[] {7, 9} prints "[0] = 7" and "[1] = 9".
         StringBuffer buf = new StringBuffer();
         for (int i = 0; i < values.length; i++) {
            buf.append("[" + i + "] = ");
            buf.append(values[i]);
            buf.append("\r\n");
         }
         println(buf.toString());
      }
   }

   public void popupMenuTriggered(JListEx source, Point pt) {
   }

   // ---------------- 事件处理 ----------------

   private GeneralEventHandler eventHandler = new GeneralEventHandler();

   /**
    * 通用事件处理类。
    */
   private class GeneralEventHandler extends WindowAdapter implements ChangeListener {
      @Override
      public void windowClosing(WindowEvent e) {
         try {
            // The frame's default close is disabled, so this is the close button's only effect,
            // and it saves the config through onExit before closing.
            onExit();
         } catch (Exception e1) {
            e1.printStackTrace();
            GUIUtils.showErrorDialog(GTLDebugger.this, e1.toString());
         }
      }

      /**
       * Refreshes the variable view whenever a ChangeEvent reaches this handler.
       */
      public void stateChanged(ChangeEvent e) {
         ((VariableViewListModel) variableView.getModel()).update();
      }
   }

   // ---------------- 独立运行 ----------------

   /**
    * 是否独立运行。
    */
   private boolean isStandalone = false;

   // ---------------- 公共方法 ----------------

   /**
    * 主代码入口函数。
    */
   public static void main(String[] args) {
      // The theme must be set before the first Metal component is created.
      MetalLookAndFeel.setCurrentTheme(new CommonMetalTheme());
      GTLDebugger debugger = new GTLDebugger();
      // Set after construction and before any exit can happen, so closeDebugger then ends the JVM
      // with System.exit.
      debugger.isStandalone = true;
      debugger.setVisible(true);
      // An optional first argument names a .etf or .gtl file to load at start; a failure only
      // prints a stack trace.
      if (args.length > 0) {
         try {
            debugger.onLoad(args[0]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
