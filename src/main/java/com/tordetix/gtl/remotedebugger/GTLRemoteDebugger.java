/*
 * Runs a Swing window for debugging a remote VM through a DebugVMServerStub built from a socket,
 * with a code listing, a console and a variable list. Menu items and toolbar buttons share action
 * command strings, so every command goes through actionPerformed to a handler that sends a debug
 * mode to the stub and then calls vm.notify(). The listener callbacks int3, int4 and int7 set
 * DEBUG_BREAKED, scroll to the current line, refresh variables and block in vm.wait() until one of
 * those commands wakes them. Breakpoints are kept as line numbers and sent to the stub as
 * instruction ranges found in debugInfo.lineNumTable.
 */
package com.tordetix.gtl.remotedebugger;

import com.tordetix.gtl.debugger.ui.JListEx;
import com.tordetix.gtl.decompiler.ETFDebugInfo;
import com.tordetix.gtl.remotedebugger.ui.CodeViewListModel;
import com.tordetix.gtl.remotedebugger.ui.CodeViewRenderer;
import com.tordetix.gtl.remotedebugger.ui.GUIUtils;
import com.tordetix.gtl.remotedebugger.ui.JCodeView;
import com.tordetix.gtl.remotedebugger.ui.VariableViewListModel;
import com.tordetix.gtl.remotedebugger.ui.VariableViewRenderer;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 远程调试器主窗口
 */
public class GTLRemoteDebugger extends JFrame implements ActionListener, DebugVMListener, JListEx.NotifyListener
{
	// 菜单条
	private JMenuBar menubar;

	// 文件菜单
	private JMenuItem miSearch;
	private JMenuItem miSearchNext;
	private JMenuItem miSearchVariable;
	private JMenuItem miLocateFunc;
	private JMenuItem miShowTrace;	
	private JMenuItem miLocateLine;
	private JMenuItem miQueryHeap;	
	private JMenuItem miClear;
	private JMenuItem miExit;

	// 调试菜单
	private JMenuItem miRun;
	private JMenuItem miStep;
	private JMenuItem miNext;
	private JMenuItem miPause;

	private ImageIcon iconEmpty;
	private ImageIcon iconSearch;
	private ImageIcon iconSearchNext;
	private ImageIcon iconSearchVariable;
	private ImageIcon iconRun;
	private ImageIcon iconStep;
	private ImageIcon iconNext;
	private ImageIcon iconPause;

	// 工具条
	private JToolBar toolbar;
	private JButton btnSearch;
	private JButton btnSearchNext;
	private JButton btnSearchVariable;
	private JButton btnRun;
	private JButton btnStep;
	private JButton btnNext;
	private JButton btnPause;
	
	// 分割面板
	private JSplitPane mainPane;
	private JSplitPane leftPane;
	private JSplitPane topRightPane;
	private JSplitPane rightPane;

	// 左上面板，显示汇编文件
	private JCodeView fileView;

	private File file;

	private ETFDebugInfo debugInfo;
	private JFileChooser loadChooser = null;

	// 左下面板，输出结果
	private JTextArea console;
	
	// 右面板，变量信息
	private JListEx variableView;

	private JFrame heapFrame = null;
	private JListEx heapView = null;

	// 调试对象
	private DebugVMServerStub vm;
	/**
	 * One of the DEBUG_* constants; every change should go through setVMStatus so the menu and
	 * toolbar enabling stays in step.
	 */
	private int vmstatus;

	public static final int DEBUG_INIT     = 0;
	public static final int DEBUG_RUNNING  = 1; // 运行态显示暂停
	public static final int DEBUG_BREAKED  = 2; // 断点态显示继续调试
	public static final int DEBUG_EVENT    = 3;
	
	/**
	 * Mirrors the mode last sent with changeDebugMode; int3 and int4 read it to decide whether to
	 * stop.
	 */
	private int debugMode = MODE_RUN;
	public static final int MODE_RUN  = 0;
	public static final int MODE_STEP = 1;
	public static final int MODE_NEXT = 2;
	
	/**
	 * Holds Integer line numbers; toggleBreakPoint checks indexOf first, so a line is never added
	 * twice.
	 */
	private ArrayList breakPoints = new ArrayList();

	private boolean isStandalone = false;

	/**
	 * 判断是否在查找结果中
	 */
	public boolean isSearchResult(int line)
	{
		// Only the single row last found or located counts; -1 means no such row.
		if (line == lastSearchResult)
			return true;
		else
			return false;
	}

	/**
	 * 返回VM对象
	 */
	public DebugVMServerStub getVM()
	{
		return vm;
	}

	/**
	 * 取得当前VM状态
	 */
	public int getVMStatus()
	{
		return vmstatus;
	}
	
	/**
	 * 设置当前VM状态，并更新菜单/工具栏命令
	 */
	public void setVMStatus(int stat)
	{
		vmstatus = stat;
		updateCommands();
	}

	/**
	 * 获得调试信息
	 */
	public ETFDebugInfo getDebugInfo()
	{
		return debugInfo;
	}

	/**
	 * 判断是否停止行
	 */
	public boolean isBreakPoint( int lineNum )
	{
		// indexOf compares with Integer.equals, so a fresh Integer of the same value matches.
		if(breakPoints.indexOf(new Integer(lineNum)) != -1)
			return true;
		return false;
	}
	
	/**
	 * 触发、取消断点
	 */
	public void toggleBreakPoint(int lineNum)
	{
		// Changes the list first and then tells the VM; on failure notifyBreakPointChanged puts
		// the list back before the repaint.
		Integer bp = new Integer(lineNum);
		int ind = breakPoints.indexOf(bp);
		if(ind >= 0)
		{
			breakPoints.remove(ind);
			notifyBreakPointChanged(lineNum, false);			
		}
		else
		{
			breakPoints.add(bp);
			notifyBreakPointChanged(lineNum, true);
		}
		fileView.repaint();
	}
	
	/**
	 * 向服务器端代理通知断点变化
	 */
	private void notifyBreakPointChanged(int lineNum, boolean add)
	{
		//
		// 确定断点位置：找到第一个包含该行号的函数，
		// 取该行号连续出现的指令区间
		//
		int status = 0;
		// status is 0 while looking for lineNum, 1 while inside its run of instructions and 2 once
		// the range [start, end) is known.
		int i;
		int funcID = 0;
		int start = 0;
		int end = 0;
		outfor:
			for(i = 0;i < debugInfo.lineNumTable.length;i++)
			{
				int[] lineNums = (int[])debugInfo.lineNumTable[i];
				for(int j = 0;j < lineNums.length;j++)
					if(status == 0)
					{
						if(lineNums[j] == lineNum)
						{
							funcID = i;
							start = j;
							status = 1;
						}
					}
					else if(status == 1)
					{
						if(lineNums[j] != lineNum)
						{
							// end is exclusive: with lineNums {3,3,5,5,5,6} and lineNum 5, start
							// is 2 and end is 5.
							end = j;
							status = 2;
							break;
						}
					}					
				if(status == 1)
				{
					// The run reaches the end of the table, e.g. {7,5,5} with lineNum 5 gives
					// start 1 and end 3.
					end = lineNums.length;
					status = 2;
				}
				// Only the first function whose table holds lineNum gets the range; if none does,
				// status stays 0, the VM is not called and the line stays in breakPoints.
				if(status == 2)
					break outfor;				
			}			
		//
		// 在代理服务器上记录断点信息
		//
		if(status == 2)
		{
			// If the stub fails, the change to breakPoints is undone and the error shown, so
			// breakPoints lists only lines the VM was told about.
			try
			{
				if(add)
					vm.addBreakPoint(funcID,start,end);
				else
					vm.delBreakPoint(funcID,start,end);
			}
			catch(Exception e)
			{				
				if(add)
					breakPoints.remove(new Integer(lineNum));
				else
					breakPoints.add(new Integer(lineNum));
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}
	
	/**
	 * 在控制台显示信息
	 */
	public void println(String msg)
	{
		// Scrolling to a rectangle on the last pixel row keeps the newest output in view.
		console.append(msg+"\r\n");
		console.scrollRectToVisible(
			new Rectangle(0,console.getHeight() - 1, 1, 1));
	}
	
	/**
	 * 加载图像
	 */
	private void loadImages()
	{		
		try
		{		
			// If one load throws, that icon and the ones after it stay null, and the menu and
			// toolbar are still built with them.
			iconEmpty = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/empty.gif");
			iconRun = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/run.gif");
			iconStep = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/step.gif");
			iconNext = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/next.gif");
			iconPause = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/pause.gif");
			iconSearch = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/find.gif");
			iconSearchNext = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/findnext.gif");
			iconSearchVariable = GUIUtils.getImageIcon("/com/tordetix/gtl/remotedebugger/images/findvar.gif");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 建立菜单
	 */
	private void createMenu()
	{
		menubar = new JMenuBar();

		// The third argument is the action command that actionPerformed matches on.
		JMenu menu = new JMenu("文件(F)");
		menu.setMnemonic('F');
		menubar.add(menu);

		miSearch = GUIUtils.createMenuItem("查找(F)...",'F',"Find",iconEmpty);
		miSearch.addActionListener(this);
		menu.add(miSearch);
		
		miSearchNext = GUIUtils.createMenuItem("查找下一个(N)",'N',"FindNext",iconEmpty);
		miSearchNext.addActionListener(this);
		menu.add(miSearchNext);
		
		miSearchVariable = GUIUtils.createMenuItem("查找变量(V)...",'V',"FindVariable",iconEmpty);
		miSearchVariable.addActionListener(this);
		menu.add(miSearchVariable);

		miLocateFunc = GUIUtils.createMenuItem("定位函数(L)...",'L',"LocateFunc",iconEmpty);
		miLocateFunc.addActionListener(this);
		menu.add(miLocateFunc);

		miShowTrace = GUIUtils.createMenuItem("显示调用栈(T)...",'T',"ShowTrace",iconEmpty);
		miShowTrace.addActionListener(this);
		menu.add(miShowTrace);

		miLocateLine = GUIUtils.createMenuItem("转到行号...",' ',"LocateLine",iconEmpty);
		miLocateLine.addActionListener(this);
		menu.add(miLocateLine);

		miQueryHeap = GUIUtils.createMenuItem("查询动态堆内容",' ',"QueryHeap",iconEmpty);
		miQueryHeap.addActionListener(this);
		menu.add(miQueryHeap);
		
		miClear = GUIUtils.createMenuItem("清除日志(C)",'C',"Clear",iconEmpty);
		miClear.addActionListener(this);
		menu.add(miClear);
		
		menu.addSeparator();

		miExit = GUIUtils.createMenuItem("退出(X)",'X',"Exit",iconEmpty);
		miExit.addActionListener(this);
		menu.add(miExit);

		menu = new JMenu("调试(D)");
		menu.setMnemonic('D');
		menubar.add(menu);

		miRun = GUIUtils.createMenuItem("运行(R)",'R',"Run",iconRun);
		miRun.addActionListener(this);
		menu.add(miRun);
		
		miStep = GUIUtils.createMenuItem("单步(S)",'S',"Step",iconStep);
		miStep.addActionListener(this);
		menu.add(miStep);

		miNext = GUIUtils.createMenuItem("下一时间片(N)",'N',"Next",iconNext);
		miNext.addActionListener(this);
		menu.add(miNext);

		miPause = GUIUtils.createMenuItem("暂停(P)",'P',"Pause",iconPause);
		miPause.addActionListener(this);
		menu.add(miPause);

		this.setJMenuBar(menubar);
	}

	/**
	 * The buttons reuse the menu command strings, so both reach the same handler.
	 */
	private void createToolbar()
	{
		toolbar = new JToolBar("工具条");

		btnSearch = GUIUtils.createToolButton(iconSearch,"查找","Find");
		btnSearch.addActionListener(this);
		toolbar.add(btnSearch);

		btnSearchNext = GUIUtils.createToolButton(iconSearchNext,"查找下一个","FindNext");
		btnSearchNext.addActionListener(this);
		toolbar.add(btnSearchNext);

		btnSearchVariable = GUIUtils.createToolButton(iconSearchVariable,"查找变量","FindVariable");
		btnSearchVariable.addActionListener(this);
		toolbar.add(btnSearchVariable);

		toolbar.addSeparator();
		
		btnRun = GUIUtils.createToolButton(iconRun,"开始/继续运行","Run");
		btnRun.addActionListener(this);
		toolbar.add(btnRun);

		btnStep = GUIUtils.createToolButton(iconStep,"单步执行","Step");
		btnStep.addActionListener(this);
		toolbar.add(btnStep);

		btnNext = GUIUtils.createToolButton(iconNext,"运行到本时间片结束","Next");
		btnNext.addActionListener(this);
		toolbar.add(btnNext);
		
		btnPause = GUIUtils.createToolButton(iconPause,"中断执行","Pause");
		btnPause.addActionListener(this);
		toolbar.add(btnPause);
	}
	
	/**
	 * 初始化UI
	 */
	private void initComponents()
	{		
		// 初始化图标、菜单、工具栏
		loadImages();
		createMenu();
		createToolbar();

		// 初始化汇编代码显示区
		fileView = new JCodeView(this,new CodeViewListModel(""));
		fileView.setCellRenderer(new CodeViewRenderer(this));

		// 输出框
		console = new JTextArea();
		console.setEditable(false);
		
		// 左面板
		leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftPane.setDividerSize(8);
		leftPane.setDividerLocation(400);
		leftPane.setOneTouchExpandable(true);		
		leftPane.setTopComponent(new JScrollPane(fileView));
		leftPane.setBottomComponent(new JScrollPane(console));

		// 变量列表
		variableView = new JListEx(new VariableViewListModel(this));
		variableView.setCellRenderer(new VariableViewRenderer(this));
		variableView.addNotifyListener(this);
		
		JScrollPane variablePane = new JScrollPane(variableView);

		// 主面板
		mainPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		mainPane.setDividerSize(8);
		mainPane.setDividerLocation(600);
		mainPane.setOneTouchExpandable(true);
		mainPane.setLeftComponent(leftPane);
		mainPane.setRightComponent(variablePane);

		// ContentPane keeps the console height and variable pane width fixed when the window is
		// resized.
		setContentPane(new ContentPane());
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolbar, BorderLayout.NORTH);
		getContentPane().add(mainPane, BorderLayout.CENTER);

		setBounds(0, 0, 800, 600);
		GUIUtils.centerWindow(this);

		// Closing goes through windowClosing and onExit so the stub is destroyed before the window
		// goes away.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(eventHandler);
		
		setTitle("GTL远程调试器");
	}

	/**
	 * 更新菜单、工具栏命令状态
	 */
	private void updateCommands()
	{		
		// Run, Step and Next need loaded debug info and a VM that is not running; Pause is the
		// reverse. During the first setVMStatus in the constructor debugInfo is null, so all four
		// are disabled.
		miRun.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );
		miStep.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );
		miNext.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );
		miPause.setEnabled( (debugInfo != null) && (vmstatus == DEBUG_RUNNING) );
		
		btnRun.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );
		btnStep.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );
		btnNext.setEnabled( (debugInfo != null) && (vmstatus != DEBUG_RUNNING) );		
		btnPause.setEnabled( (debugInfo != null) && (vmstatus == DEBUG_RUNNING) );
	}
	
	/**
	 * 公共事件处理
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Exceptions from handlers, such as a bad number typed into a dialog, are printed and
		// shown here.
		try
		{
			String cmd = e.getActionCommand();
			if("Clear".equals(cmd))
			{
				console.setText("");
			}
			else if("Exit".equals(cmd))
			{
				onExit();
			}
			else if("Run".equals(cmd))
			{
				onRun();
			}
			else if("Step".equals(cmd))
			{
				onStep();
			}
			else if("Next".equals(cmd))
			{
				onNext();
			}
			else if("Pause".equals(cmd))
			{
				onPause();
			}
			else if("Find".equals(cmd))
			{
				onFind();
			}
			else if("FindNext".equals(cmd))
			{
				onFindNext();
			}
			else if("FindVariable".equals(cmd))
			{
				onFindVariable();
			}
			else if("LocateFunc".equals(cmd))
			{
				onLocateFunc();
			}
			else if("ShowTrace".equals(cmd))
			{
				onShowTrace();
			}
			else if("LocateLine".equals(cmd))
			{
				onLocateLine();
			}
			else if("QueryHeap".equals(cmd))
			{
				onQueryHeap();
			}
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			GUIUtils.showErrorDialog(this, e1.toString());
		}
	}
	
	/**
	 * lastSearchResult is an index into the code view; lastSearchTarget is static, so one target
	 * is shared by every window.
	 */
	private int lastSearchResult = -1;
	private static String lastSearchTarget = null;
	
	private void searchNext()
	{
		CodeViewListModel lm = (CodeViewListModel)fileView.getModel();
		int lineCount = lm.getSize();
		// Wraps around once: with 10 lines and lastSearchResult 7 it checks 8, 9, 0 … 7, so the
		// previous hit is tried last; -1 starts at 0.
		for(int i = lastSearchResult + 1;i < lastSearchResult + 1 + lineCount;i++)
		{
			int index = i;
			if(index >= lineCount)
				index -= lineCount;
			String line = (String)lm.getElementAt(index);
			// Plain case-sensitive substring match; an empty target matches the first line
			// checked.
			if(line.indexOf(lastSearchTarget) >= 0)
			{
				lastSearchResult = index;
				fileView.ensureIndexIsVisible(index);
				repaint();
				return;
			}
		}
		GUIUtils.showMessageDialog(this, "未找到"+lastSearchTarget, "查找");
	}
	
	private void onFind()
	{
		String target;
		if(lastSearchTarget == null)
			target = JOptionPane.showInputDialog(this, "请输入要查找的字符串", "");
		else
			target = JOptionPane.showInputDialog(this, "请输入要查找的字符串", lastSearchTarget);
		// A cancelled dialog returns null and keeps the previous target and result.
		if(target == null)
			return;
		lastSearchTarget = target;
		searchNext();
	}
	
	private void onFindNext()
	{
		if(lastSearchTarget == null)
			onFind();
		else
			searchNext();
	}
	
	private void onFindVariable()
	{
		String target = JOptionPane.showInputDialog(this, "请输入要查找的变量", "");
		if(target == null)
			return;
		// Always starts from row 0 and selects the first variable whose name contains the text.
		VariableViewListModel lm = (VariableViewListModel)variableView.getModel();
		int lineCount = lm.getSize();
		for(int i = 0;i < lineCount;i++)
		{
			ETFDebugInfo.VariableDef def = lm.getVariableAt(i);
			if(def.name.indexOf(target) >= 0)
			{
				variableView.setSelectedIndex(i);
				variableView.ensureIndexIsVisible(i);
				return;
			}
		}
		GUIUtils.showMessageDialog(this, "未找到"+target, "查找");
	}
	
	private void onLocateFunc()
	{
		String target = JOptionPane.showInputDialog(this, "请输入要查找的函数ID","");
		if(target == null)
			return;
		// A non-number or an ID outside lineNumTable throws to actionPerformed; the first entry of
		// the function's table is used as its code view row.
		int funcID = Integer.parseInt(target);
		int[] lineNums = (int[])debugInfo.lineNumTable[funcID];		
		lastSearchResult = lineNums[0];
		fileView.ensureIndexIsVisible(lastSearchResult);
		repaint();
	}
	
	private void onLocateLine()
	{
		String target = JOptionPane.showInputDialog(this, "请输入行号", "");
		if(target == null)
			return;
		int lineID = Integer.parseInt(target);
		// The user types 1-based lines while the view is 0-based, so 1 becomes index 0.
		lastSearchResult = lineID - 1;
		fileView.ensureIndexIsVisible(lastSearchResult);
		repaint();
	}
	
	private void onQueryHeap()
	{
		try
		{
			vm.queryHeap();
		}
		catch(Exception e)
		{
			GUIUtils.showErrorDialog(this, e.toString());
		}
	}
	
	private void onShowTrace()
	{
		try
		{
			vm.requestTrace();
		}
		catch(Exception e)
		{
			GUIUtils.showErrorDialog(this, e.toString());
		}
	}
		
	private void closeDebugger()
	{
		// Both paths destroy the stub and clear vm first, so the command handlers, which check vm,
		// do nothing afterwards; standalone ends the JVM, otherwise only this window is disposed.
		if (isStandalone)
		{
			if (vm != null)
			{
				vm.destroy();
				vm = null;
			}
			System.exit(0);
		}
		else
		{
			if (vm != null)
			{
				vm.destroy();
				vm = null;
			}
			dispose();
		}
	}

	/**
	 * 关闭窗口，退出程序
	 */
	
	private void onExit() throws Exception
	{
		closeDebugger();
	}
	
	/**
	 * 继续调试
	 */
	private void onRun()
	{
		if(vm != null)
		{
			debugMode = MODE_RUN;
			// Set before sending so Run, Step and Next are disabled at once and cannot be clicked
			// twice.
			setVMStatus(DEBUG_RUNNING);
			try
			{
				// The new mode is sent before the waiting thread is woken. Any exception skips the
				// notify, so the VM stays stopped and the status goes back to DEBUG_BREAKED.
				vm.changeDebugMode(MODE_RUN);
				// notify needs the vm monitor and wakes the thread parked in vm.wait() inside
				// int3, int4 or int7.
				synchronized(vm)
				{
					vm.notify();					
				}
			}
			catch(Exception e)
			{
				setVMStatus(DEBUG_BREAKED);
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}

	/**
	 * 单步调试
	 */
	private void onStep()
	{
		if(vm != null)
		{
			debugMode = MODE_STEP;
			setVMStatus(DEBUG_RUNNING);
			try
			{
				// Step mode makes int3 stop at the next new line.
				vm.changeDebugMode(MODE_STEP);
				synchronized(vm)
				{
					vm.notify();					
				}
			}
			catch(Exception e)
			{
				setVMStatus(DEBUG_BREAKED);
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}

	/**
	 * 运行到时间片结尾
	 */
	private void onNext()
	{
		if(vm != null)
		{
			// In MODE_NEXT, int3 stops only on breakpoints and int4 stops while currentFunc is not
			// -1.
			debugMode = MODE_NEXT;
			setVMStatus(DEBUG_RUNNING);
			try
			{
				vm.changeDebugMode(MODE_NEXT);
				synchronized(vm)
				{
					vm.notify();					
				}
			}
			catch(Exception e)
			{
				setVMStatus(DEBUG_BREAKED);
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}
	
	/**
	 * 暂停调试
	 */
	private void onPause()
	{
		if(vm != null)
		{
			// No notify here: a running VM keeps going until its next int3 on a new line, which
			// stops because of MODE_STEP; the status stays DEBUG_RUNNING until then.
			debugMode = MODE_STEP;
			try
			{
				vm.changeDebugMode(MODE_STEP);
			}
			catch(Exception e)
			{
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}
	
	/**
	 * 保持停止点可见
	 */
	private void ensureBreakVisible()
	{
		if(vmstatus == DEBUG_EVENT)
		{
			repaint();
			return;
		}
		int noweip = vm.eip;
		int[] lineNums = (int[])debugInfo.lineNumTable[vm.currentFunc];
		int thisNum;
		if(noweip >= lineNums.length)
			thisNum = lineNums[lineNums.length-1]+1;
		else
			thisNum = lineNums[noweip];
		fileView.ensureIndexIsVisible(thisNum);
		repaint();
	}
	
	/**
	 * 实现DebugVMListener接口的运行中断通知
	 */
	public void int3() throws Exception
	{
		int eip = vm.eip;
		// The table has one line number per instruction index of the current function.
		int[] lineNums = (int[])debugInfo.lineNumTable[vm.currentFunc];
		// 检测重复行
		if (eip > 0 &&
			eip < lineNums.length &&
			lineNums[eip - 1] == lineNums[eip])
			return;

		// This branch runs after onStep, after onPause, and right after connecting, and it stops on
		// every new line. Otherwise execution stops only on lines in breakPoints.
		if(debugMode == MODE_STEP)
		{ // 单步调试时
			// The vm monitor is held from the moment the commands are enabled, so a notify from
			// onRun, onStep or onNext waits until this thread is in vm.wait() and is not lost.
			synchronized(vm)
			{
				setVMStatus(DEBUG_BREAKED);
				ensureBreakVisible();
				((VariableViewListModel)variableView.getModel()).update();			
				vm.wait();
			}
		}
		else
		{ // 普通运行时
			// Same eip-to-line mapping as ensureBreakVisible.
			int nowLineNum;
			if(eip >= lineNums.length)
				nowLineNum = lineNums[lineNums.length-1]+1;
			else
				nowLineNum = lineNums[eip];
			if(isBreakPoint(nowLineNum))
			{
				synchronized(vm)
				{
					setVMStatus(DEBUG_BREAKED);
					ensureBreakVisible();		
					((VariableViewListModel)variableView.getModel()).update();

					vm.wait();
				}
			}
		}
	}

	public void int4() throws Exception
	{
		// Stops only in MODE_NEXT and only while currentFunc is not -1.
		if(debugMode == MODE_NEXT && vm.currentFunc != -1)
		{
			synchronized(vm)
			{
				setVMStatus(DEBUG_BREAKED);
				ensureBreakVisible();		
				((VariableViewListModel)variableView.getModel()).update();

				vm.wait();
			}
		}
	}
	
	public void int5() throws Exception
	{
		needUpdateVariableList = true;
	}
	
	public void int6() throws Exception
	{
		// vm is cleared before onExit, so closeDebugger does not destroy the stub twice.
		vm.destroy();
		vm = null;
		setVMStatus(DEBUG_INIT);
		onExit();
	}
	
	public void int7() throws Exception
	{
		// Stops whatever debugMode is set.
		synchronized(vm)
		{
			setVMStatus(DEBUG_BREAKED);
			ensureBreakVisible();		
			((VariableViewListModel)variableView.getModel()).update();
		
			vm.wait();
		}
	}
	
	public void handleInformation(String info)
	{
		println(info);
	}
	
	public void handleHeap(String[] info,boolean[] used)
	{
		// The heap window and list are created on the first call and reused; each call builds a
		// new model.
		if(heapFrame == null)
		{
			heapFrame = new JFrame("动态堆");
			heapView = new JListEx();
			heapFrame.getContentPane().setLayout(new BorderLayout());
			heapFrame.getContentPane().add(new JScrollPane(heapView),BorderLayout.CENTER);
			heapFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			heapFrame.setBounds(200, 200, 300, 600);
			heapView.addNotifyListener(this);
		}
        DefaultListModel dlm = new DefaultListModel();
        for(int i = 0;i < info.length;i++)
        	dlm.addElement(info[i]+"["+(used[i]?"used":"free")+"]");
        heapView.setModel(dlm);
		heapFrame.setVisible(true);
	}
	
	/* (non-Javadoc)
	 * @see com.tordetix.gtl.remotedebugger.ui.JListEx.NotifyListener#rowDoubleClicked(com.tordetix.gtl.remotedebugger.ui.JListEx, int)
	 */
	public void rowDoubleClicked(JListEx source,int rowNo)
	{
		if(source == variableView)
		{
			// Double-clicking a variable row queries the VM at that variable's address.
			int addr = ((VariableViewListModel)variableView.getModel()).getVariableAddressAt(rowNo);
			try
			{
				vm.query(addr);
			}
			catch(Exception e)
			{						
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
		else if(source == heapView)
		{
			try
			{
				// Uses the list's selected index rather than rowNo.
				vm.queryAllocTrace(heapView.getSelectedIndex());
			}
			catch(Exception e)
			{						
				GUIUtils.showErrorDialog(this, e.toString());
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tordetix.gtl.remotedebugger.ui.JListEx.NotifyListener#popupMenuTriggered(com.tordetix.gtl.remotedebugger.ui.JListEx, java.awt.Point)
	 */
	public void popupMenuTriggered(JListEx source, Point pt)
	{
	}
	
	
	private GeneralEventHandler eventHandler = new GeneralEventHandler();

	private class GeneralEventHandler
		extends WindowAdapter
		implements ChangeListener
	{
		public void windowClosing(WindowEvent e)
		{
			try
			{
				onExit();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				GUIUtils.showErrorDialog(
					GTLRemoteDebugger.this, e1.toString());
			}
		}

		public void stateChanged(ChangeEvent e)
		{
			((VariableViewListModel)variableView.getModel()).update();
		}
	}
	
	private class ContentPane
		extends JPanel
	{
		public void doLayout()
		{
			// Before the first real layout the panes have no size, so there are no distances to
			// keep.
			if (leftPane.getHeight() == 0)
			{
				super.doLayout();
				return;
			}
			
			// Stores the divider distances from the bottom and right edges: height 600 with
			// divider 400 gives split1 200, so after resizing to 700 the divider goes to 500.
			int split1 = leftPane.getHeight() - leftPane.getDividerLocation();
			int split2 = mainPane.getWidth() - mainPane.getDividerLocation();

			super.doLayout();
			(new LayoutThread(split1, split2)).start();
			
		}
	}
	
	private class LayoutThread
		extends Thread
	{
		private int split1;
		private int split2;

		public LayoutThread(int s1, int s2)
		{
			split1 = s1;
			split2 = s2;
		}

		public void run()
		{
			try
			{
				// Waits 50 ms on its own thread, then moves the dividers on the event thread,
				// outside this doLayout call.
				Thread.sleep(50);
			}
			catch (Exception e)
			{
				;
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mainPane.setDividerLocation(mainPane.getWidth() - split2);
					leftPane.setDividerLocation(leftPane.getHeight() - split1);
				}
			});
		}
	}
	
	/**
	 * Set by int5.
	 */
	private boolean needUpdateVariableList = false;
	public GTLRemoteDebugger(Socket socket) throws Exception
	{
		super();
		// initComponents must run before setVMStatus, because updateCommands uses the menu items
		// and buttons.
		initComponents();
		setVMStatus(DEBUG_INIT);

		vm = new DebugVMServerStub(this);
		// init fills vm.debugInfo, which the code view and line tables need next.
		vm.init(socket);
		debugInfo = vm.debugInfo;	
		
		// Replaces the empty placeholder view with the loaded listing.
		fileView = new JCodeView(this,new CodeViewListModel(debugInfo.asmContent));
		fileView.setCellRenderer(new CodeViewRenderer(this));
		leftPane.setTopComponent(new JScrollPane(fileView));
		setVMStatus(DEBUG_RUNNING);
		println("客户端连接成功。");
		// Step mode from the start makes the first int3 on a new line stop the VM.
		debugMode = MODE_STEP;
		vm.changeDebugMode(MODE_STEP);
	}
}
