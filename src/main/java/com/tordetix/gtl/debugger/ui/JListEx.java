/*
 * A JList that reports double clicks and right-click popup requests to NotifyListeners, and shows
 * a hover hint filled by an optional HintProvider. One MouseHandler gets both mouse and motion
 * events. A left double press fires rowDoubleClicked, a right press selects the row under the
 * pointer, and the right release fires popupMenuTriggered. Moving the mouse updates the hint and
 * leaving the list hides it. Every constructor calls initialize so the handler is attached.
 */
package com.tordetix.gtl.debugger.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;

/** 提供Hint提示和双击、右击通知功能 */
public class JListEx extends JList {
    
    /**
     * Registered NotifyListeners, kept free of duplicates by reference and changed only through
     * the synchronized methods.
     */
    private Vector listeners = new Vector(1);

    private HintProvider hintProvider = null;
    private MouseHandler mouseHandler = new MouseHandler();
    
    protected JPanelPopup hintPopup = null;
    /**
     * Row whose hint is showing, or -1 when none is.
     */
    protected int hintItem = -1;
    
    /** HintProvider通知JListEx对象提供项相关的提示串 */
    public static interface HintProvider {
        /** @return 返回与index指定项相关的提示串 */
        public String getItemHint(JListEx source, int index);
    }
    
    private class MouseHandler extends MouseAdapter implements MouseMotionListener {
        public void mousePressed(MouseEvent evt) {
            // A left press counts only when the click count is 2. A right press only selects, so
            // the popup, fired on release, applies to that row.
            if (((evt.getModifiers() & MouseEvent.BUTTON1_MASK) > 0)
            && evt.getClickCount() == 2) {
                listDoubleClicked(evt);
            } else if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) {
                listRightClicked(evt);
            }
        }
        public void mouseReleased(MouseEvent evt) {
            if ((evt.getModifiers() & MouseEvent.BUTTON3_MASK) > 0) {
                showPopupMenu(evt);
            }
        }
        public void mouseExited(MouseEvent evt) {
            hideHint();
        }
        public void mouseDragged(MouseEvent evt) {
        }
        public void mouseMoved(MouseEvent evt) {
            updateHint(evt);
        }
    }
    
    /** NotifyListener应该由有关代码实现，它需要被注册到JListEx对象中，
     * 以便JListEx对象通知双击和右击事件。
     */
    public static interface NotifyListener {
        public void rowDoubleClicked(JListEx source, int rowNo);
        public void popupMenuTriggered(JListEx source, Point pt);
    }
    
    public JListEx() { initialize(); }
    public JListEx(ListModel lm) { super(lm); initialize(); }
    public JListEx(Object[] listData) { super(listData); initialize(); }
    public JListEx(Vector listData) { super(listData); initialize(); }
    
    protected void initialize() {
        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
    }
    
    /**
     * Adding a listener that is already registered does nothing, so each listener is notified once
     * per event.
     */
    public synchronized void addNotifyListener(NotifyListener l) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == l) {
                return;
            }
        }
        listeners.add(l);
    }
        
    public synchronized void removeNotifyListener(NotifyListener l) {
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) == l) {
                listeners.remove(i);
                return;
            }
        }
    }
        
    public synchronized void removeAllNotifyListeners() {
        listeners.clear();
    }

    /** 重新选择当前锚点所在的单个项时，选择集不变，
     * 但仍然发出一次选择事件。
     */
    public void setSelectionInterval(int anchor, int lead) {
        boolean fireEvent = false;
        // Tested before calling super, because afterwards the anchor already equals the new index
        // and the repeated-selection case could no longer be told apart.
        if (getAnchorSelectionIndex() == anchor && anchor == lead) {
            fireEvent = true;
        }
        super.setSelectionInterval(anchor, lead);
        if (fireEvent) {
            fireSelectionValueChanged(anchor, lead, false);
        }
    }
    
    private void listDoubleClicked(MouseEvent evt) {
        int selRow = getIndexOfLocation(evt.getPoint());
        if (selRow >= 0) {
            fireDoubleClickEvent(selRow);
        }
    }

    private void listRightClicked(MouseEvent evt) {
        int selRow = getIndexOfLocation(evt.getPoint());
        // A right click on a row that is already selected keeps the whole multi-selection;
        // otherwise the selection becomes that single row.
        if (selRow >= 0 && !isSelectedIndex(selRow)) {
            clearSelection();
            setSelectionInterval(selRow, selRow);
        }
    }
    
    /** 通知右击时弹出菜单 */
    private void showPopupMenu(MouseEvent evt) {
        firePopupMenuEvent(evt.getPoint());
    }
    
    private void fireDoubleClickEvent(int rowNo) {
        // Listeners are copied to an array before dispatch, so a callback can add or remove
        // listeners without disturbing the loop.
        Object[] listenerArray = listeners.toArray();
        for (int i = 0; i < listenerArray.length; i++) {
            ((NotifyListener)listenerArray[i]).rowDoubleClicked(this, rowNo);
        }
    }
    
    private void firePopupMenuEvent(Point pt) {
        Object[] listenerArray = listeners.toArray();
        for (int i = 0; i < listenerArray.length; i++) {
            ((NotifyListener)listenerArray[i]).popupMenuTriggered(this, pt);
        }
    }
    
    public void setHintProvider(HintProvider hp) {
        hintProvider = hp;
    }
    
    protected void hideHint() {
        if (hintPopup != null) {
            if (hintPopup.getParent() != null) {
                hintPopup.setVisible(false);
            }
        }
        hintItem = -1;
    }
    
    /**
     * Scans every cell's bounds and returns -1 when the point lies in none, unlike
     * locationToIndex, which snaps to the nearest row; the cost grows with the row count.
     */
    protected int getIndexOfLocation(Point pt) {
        for (int i = 0; i < getModel().getSize(); i++) {
            Rectangle rect = this.getCellBounds(i, i);
            if (rect.contains(pt)) {
                return i;
            }
        }
        return -1;
    }

    protected void updateHint(MouseEvent evt) {
        if (hintProvider == null) {
            return;
        }
        int hintRow = getIndexOfLocation(evt.getPoint());
        String msg;
        if (hintRow < 0) {
            hideHint();
        } else {
            msg = hintProvider.getItemHint(this, hintRow);
            if (msg == null) {
                hideHint();
                return;
            }
            if (hintPopup == null) {
                hintPopup = new JPanelPopup();
            }
            // The popup is repacked only when the hint text changes, so moving within the same row
            // only repositions it.
            if (!msg.equals(hintPopup.getHint())) {
                hintPopup.setHint(msg);
                hintPopup.pack();
                if (hintPopup.getParent() != null) {
                    hintPopup.repaint();
                }
            }
            Point p = getLocationOnScreen();
            // 提示显示在鼠标点下方16像素处
            hintPopup.setLocationOnScreen(p.x + evt.getX(), p.y + evt.getY() + 16);
            hintItem = hintRow;
            // A popup with no parent is treated as not yet shown, and only then is show called.
            if (hintPopup.getParent() == null) {
                hintPopup.show(this);
            }
        }
    }
}
