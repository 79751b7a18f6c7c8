/*
 * Lets a caller proceed only for VIP users; otherwise, or when the check throws, it shows a dialog
 * and returns false.
 */
package com.obdavex.kedo.utils;

import com.obdavex.client.client.UserServiceClient;

import java.awt.Component;

import javax.swing.JOptionPane;

public class VipUtil {

	public static boolean checkOnlyVipOpen(Component parent) {
		try {
			if (UserServiceClient.INSTANCE.isVip()) {
				return true;
			}
			JOptionPane.showMessageDialog(parent, "当前功能暂未开放给普通用户");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(parent, "校验异常，请重试！,原因：" + e.getMessage());
		}
		return false;
	}
}
