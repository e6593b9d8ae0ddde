/*
 * Holds a shared fixed pool of four threads, created when the class is first initialized.
 */
package kd.pmgt.pmbs.common.thread;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 项目管理公用线程池
 */
public class PmgtThreadPools {

    // 项目立项审核后异步生成项目、更新下游单据
    public static final ThreadPool PROJECT_AUDIT_BOTPPRO_POOL = ThreadPools.newFixedThreadPool("pmgt-project-audit-botppro", 4);

    private PmgtThreadPools() {
    }
}
