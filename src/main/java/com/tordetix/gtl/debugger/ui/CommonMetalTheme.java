package com.tordetix.gtl.debugger.ui;

import javax.swing.plaf.metal.DefaultMetalTheme;

/** 调试器使用的Metal主题 */
public class CommonMetalTheme extends DefaultMetalTheme {
}
