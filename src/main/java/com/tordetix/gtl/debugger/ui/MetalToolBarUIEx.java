package com.tordetix.gtl.debugger.ui;

import javax.swing.plaf.metal.MetalToolBarUI;

/** 可以查询是否浮动的工具条UI */
public class MetalToolBarUIEx extends MetalToolBarUI {
}
