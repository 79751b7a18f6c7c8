/*
 * Shows a file chooser dialog limited to files (openFile) or to directories (openDir). Both start
 * at the last selected path stored in ConfigUtil when that path exists. After a selection they
 * store its absolute path back as the new last path. A cancelled or closed dialog returns null and
 * leaves the stored path unchanged.
 */
package com.obdavex.kedo.utils;

import com.obdavex.client.util.ConfigUtil;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

public class OpenDirectoryUtil {

  static ConfigUtil configUtil = ConfigUtil.getInstance();

  public static File openFile(Component parent) {
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    String path = configUtil.getLastSelectPath();
    File initPath = new File(path);
    // A stored path that no longer exists leaves the chooser at its default directory. When the
    // stored path is a file, as openFile saves it, JFileChooser opens its parent directory.
    if (initPath.exists()) {
      jFileChooser.setCurrentDirectory(initPath);
    }
    if (jFileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    File file = jFileChooser.getSelectedFile();
    if (file != null) {
      configUtil.setLastSelectPath(file.getAbsolutePath());
    }
    return file;
  }

  public static File openDir(Component parent) {
    JFileChooser jFileChooser = new JFileChooser();
    jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    String path = configUtil.getLastSelectPath();
    File initPath = new File(path);
    if (initPath.exists()) {
      jFileChooser.setCurrentDirectory(initPath);
    }
    if (jFileChooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    File file = jFileChooser.getSelectedFile();
    if (file != null) {
      configUtil.setLastSelectPath(file.getAbsolutePath());
    }
    return file;
  }

}
