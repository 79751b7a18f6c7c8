package com.obdavex.extractor.extract;

import java.io.IOException;
import java.util.List;

/**
 * 提取与下载流程要运行的外部命令（ffmpeg 等）由它启动
 */
public interface CmdExecutor {

    /**
     * 启动命令，标准错误并入标准输出；调用方读输出、等待或结束进程。
     */
    Process start(List<String> command) throws IOException;
}
