/*
 * Gives a JTable a hover tooltip drawn in its own always-on-top window rather than the Swing
 * tooltip. One window and label are made per call and shared by the listeners. Moving the mouse
 * over a non-blank cell fills the label with the cell text and places the window near the cursor.
 * The window is hidden when the cursor is over a blank cell or no cell, leaves the table, or
 * either scroll bar moves.
 */
package com.obdavex.kedo.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JWindow;

public class JTableHelper {

  /**
   * scrollPanel may be null; in that case scrolling does not hide the tooltip.
   */
  public static void setupTableTooltip(final JTable fileListTable, final JScrollPane scrollPanel) {
    final JWindow tooltipWindow = new JWindow();
    tooltipWindow.setAlwaysOnTop(true);

    final JLabel tooltipLabel = new JLabel();
    tooltipLabel.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.DARK_GRAY, 1),
        BorderFactory.createEmptyBorder(5, 8, 5, 8)));
    tooltipLabel.setBackground(new Color(255, 255, 225));
    tooltipLabel.setOpaque(true);
    tooltipLabel.setFont(new Font("Microsoft YaHei", Font.PLAIN, 12));

    tooltipWindow.add(tooltipLabel);

    fileListTable.addMouseMotionListener(new MouseAdapter() {
      @Override
      public void mouseMoved(MouseEvent e) {
        Point point = e.getPoint();
        int row = fileListTable.rowAtPoint(point);
        int col = fileListTable.columnAtPoint(point);

        // rowAtPoint and columnAtPoint return -1 outside any cell, so this also hides the window
        // over empty table space.
        if (row >= 0 && col >= 0) {
          // getValueAt 可能抛出异常，出现时不显示提示
          Object cellValue;
          try {
            cellValue = fileListTable.getValueAt(row, col);
          } catch (Exception ex) {
            return;
          }

          if (cellValue != null && !cellValue.toString().trim().isEmpty()) {
            String content = cellValue.toString();

            // Long text is cut to its first 100 characters, then "..." is added.
            if (content.length() > 100) {
              content = content.substring(0, 100) + "...";
            }

            // 转义 HTML 特殊字符，避免单元格内容被当作 HTML 渲染
            content = content.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

            // The 300px body width makes the label wrap long text. Newlines become <br> only after
            // escaping, so these tags are not escaped.
            tooltipLabel.setText("<html><body style='width: 300px'>"
                + content.replaceAll("\n", "<br>")
                + "</body></html>");

            Point locationOnScreen = e.getLocationOnScreen();
            // pack must run before getWidth and getHeight so the size matches the new text.
            tooltipWindow.pack();

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // The window sits 15px right of and below the cursor. With a screen 1920 wide, the
            // cursor at x 1800 and a window 320 wide, 1815 + 320 is more than 1920, so x becomes
            // 1800 - 320 - 5 = 1475.
            int x = locationOnScreen.x + 15;
            int y = locationOnScreen.y + 15;

            if (x + tooltipWindow.getWidth() > screenSize.width) {
              x = locationOnScreen.x - tooltipWindow.getWidth() - 5;
            }
            if (y + tooltipWindow.getHeight() > screenSize.height) {
              y = locationOnScreen.y - tooltipWindow.getHeight() - 5;
            }

            tooltipWindow.setLocation(x, y);
            tooltipWindow.setVisible(true);
          } else {
            tooltipWindow.setVisible(false);
          }
        } else {
          tooltipWindow.setVisible(false);
        }
      }
    });

    fileListTable.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent e) {
        tooltipWindow.setVisible(false);
      }
    });

    if (scrollPanel != null) {
      scrollPanel.getVerticalScrollBar().addAdjustmentListener(e -> tooltipWindow.setVisible(false));
      scrollPanel.getHorizontalScrollBar().addAdjustmentListener(e -> tooltipWindow.setVisible(false));
    }
  }

}
