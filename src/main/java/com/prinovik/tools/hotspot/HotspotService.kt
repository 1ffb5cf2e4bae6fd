package com.prinovik.tools.hotspot

import com.prinovik.tools.shell.DelegatingService

/**
 * 热点服务的外壳，实际工作由热更新代码提供的代理完成。
 */
class HotspotService : DelegatingService()
