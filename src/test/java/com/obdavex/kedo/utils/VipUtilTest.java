/*
 * Checks that VipUtil.checkOnlyVipOpen, run on the Swing event thread with a new frame as owner,
 * shows a notice and returns false for a user who has not paid. The result or exception is handed
 * back through a CompletableFuture while the test thread finds the pane by its text and answers
 * OK.
 */
package com.obdavex.kedo.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obdavex.kedo.AppStartTest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class VipUtilTest {

    /** An unpaid user, asked from a top-level window: told so, and refused. */
    @Test
    void nonVipIsToldAndRefused() throws Exception {
        CompletableFuture<Boolean> open = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                open.complete(VipUtil.checkOnlyVipOpen(new JFrame()));
            } catch (Throwable e) {
                open.completeExceptionally(e);
            }
        });
        JOptionPane pane = AppStartTest.waitMessage("当前功能暂未开放给普通用户", 5000);
        // Setting the value on the event thread closes the dialog, which lets checkOnlyVipOpen
        // return.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        assertFalse(open.get(5, TimeUnit.SECONDS));
    }
}
