package com.telvelin.sleepnumber

/** The BLE protocol a bed speaks; Unknown until its service is seen. */
enum class BedProtocol { Unknown, Mcr, Fuzion }
