package com.prinovik.tools.remote

import com.prinovik.tools.shell.DelegatingService

/**
 * 远程调试服务的外壳，实际工作由热更新代码提供的代理完成。
 */
class RemoteAdbService : DelegatingService()
