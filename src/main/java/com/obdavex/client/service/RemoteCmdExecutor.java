/*
 * Starts a local process for the given command and returns it without waiting.
 */
package com.obdavex.client.service;

import com.obdavex.extractor.extract.CmdExecutor;

import java.io.IOException;
import java.util.List;

/**
 * 提取与下载流程的命令执行器：在本机启动进程（ffmpeg 等）。
 */
public class RemoteCmdExecutor implements CmdExecutor {

    @Override
    public Process start(List<String> command) throws IOException {
        // Standard error is merged into standard output, so callers read a single stream.
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }
}
