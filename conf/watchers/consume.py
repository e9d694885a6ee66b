# Example Jython consumer (adapters/appinteg/consumers/JythonConsumer) of the "files" watcher.
# stuffs is the path of the file, returnCode the code handed back to the watcher (0 success).
# It notes the file in ${frmwk.work}/watchers/consumed.log.
import os
from java.lang import System

log = open(os.path.join(System.getProperty("frmwk.work"), "watchers", "consumed.log"), "a")
log.write("python %s\n" % os.path.basename(stuffs))
log.close()
returnCode.setValue(0)
