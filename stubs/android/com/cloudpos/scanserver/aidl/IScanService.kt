// Stand-in type for a POS vendor's scan service (com.cloudpos.scanserver, a device service not served
// here); the app only holds a reference to it.
package com.cloudpos.scanserver.aidl

interface IScanService
