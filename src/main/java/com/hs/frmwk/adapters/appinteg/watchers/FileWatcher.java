package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.fastfs.FastFileSystem;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.util.io.LimitedAwkFilenameFilter;
import com.hs.frmwk.util.io.LimitedGlobFilenameFilter;
import com.hs.frmwk.util.io.LimitedPerl5FilenameFilter;
import com.hs.frmwk.util.sort.QSortAlgorithm;
import com.hs.frmwk.util.sort.ReverseComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.oro.io.AwkFilenameFilter;
import org.apache.oro.io.GlobFilenameFilter;
import org.apache.oro.io.Perl5FilenameFilter;

/**
 * 대상 파일 Watcher Component.
 * 
 * 지정한 디렉토리로부터 파일을 검색하여 Consumer 로 전달하고, 처리 후 Delete(or Move) 기능을 수행한다.
 * 디렉토리 파일 검색 시 REGEX 필터를 설정할 수 있다.
 * 파일 경로는 Consumer (File Handler) 로 전송 된다.
 * Consumer의 Succcess 시 파일은 Deleting 또는 Moving 설정이 가능하다.
 *
 */
public class FileWatcher implements Watcher {
    /** Logger */
    static Logger logger = Logger.getLogger(FileWatcher.class);
    /** Priority base (dirs) */
    public static final int DIRS_PRIORITY_BASE = 1;
    /** Same priority (dirs) */
    public static final int DIRS_SAME_PRIORITY = 2;
    /** Buffer Size (byte) */
    private static final int BUFFER_LEN = 4096;
    /** 컴포넌트 명 */
    private String name = "FileWatcher";
    /** Consumer */
    private List consumers = null;
    /** Runnable 실행객체 */
    private MainJob mainJob = null;
    /** 대상 디렉토리 수 */
    private int targetCount = 0;
    /** 대상 디렉토리명 */
    private String[] targets = null;
    /** 대상 디렉토리 File 객체 */
    private File[] targetDirs = null;
    /** Work 디렉토리 설정 값 */
    private String workDirConf = null;
    /** Work 디렉토리 명 */
    private String[] workDirs = null;
    /** Work 디렉토리 File 객체  */
    private File[] workDirFiles = null;
    /** 전송 완료 후 파일 삭제 여부 */
    private boolean deleteAfterSuccess = true;
    /** 전송 성공 디렉토리 명 (deleteAfterSuccess=false 시 설정/사용됨) */
    private String successDir = "successes";
    /**
     * This is set by setSuccessDir, or created in start from successDir when deleteAfterSuccess is
     * false.
     */
    private File successDirFile = null;
    /** 전송 실패 시 파일 삭제  여부 */
    private boolean deleteAfterFailure = false;
    /** 전송 실패 디렉토리 명 (deleteAfterFailure=false 시 설정/사용됨) */
    private String failureDir = "failures";
    /**
     * This is set by setFailureDir, or created in start from failureDir when deleteAfterFailure is
     * false.
     */
    private File failureDirFile = null;
    /** 파일 Watch 반복 주기 (millisecond) */
    private long watchInterval = 30000L;
    /** 연속 처리를 허용하는 watchInterval 상한 */
    private long maxNormalWatchInterval = 60000L;
    /** 파일 처리 시 Sleep 주기 */
    private long processInterval = 10L;
    /** 대상 파일 필터링 사용여부 */
    private boolean useFileNameFilter = false;
    /** 타겟 디렉토리 내 파일 필터 종류 */
    private String fileNameFilterType = "awk";
    /** 타겟 디렉토리 내 파일 필터 Regex */
    private String fileNameFilterRegex = "";
    /** 타겟 디렉토리 내 파일 필터 Option */
    private String fileNameFilterOption = "default";
    /**
     * This is built in start from the type, regex, option and maxFileMatchCount fields. Changes
     * made after start are not applied.
     */
    private FilenameFilter filenameFilter = null;
    /**
     * This is passed to the Limited filters as a per-listing cap. Zero or less means no cap.
     */
    private int maxFileMatchCount = 10;
    private String fileComparatorClass = null;
    /**
     * This is created in start from fileComparatorClass. Null means files are processed in listing
     * order.
     */
    private Comparator fileComparator = null;
    /** 정렬 시 Comparator를 ReverseComparator 로 감싸서 사용할 것인지 여부 지정 */
    private boolean useReverseComparator = false;
    private boolean includeDirectory = true;
    /**
     * Any value other than DIRS_SAME_PRIORITY processes targets one at a time in index order.
     */
    private int multipleDirsWatchOption = DIRS_PRIORITY_BASE;
    /**
     * When true, priority mode lists through FastFileSystem and consumes files in place without a
     * work dir.
     */
    private boolean useFastFileSystem = false;

    /**
     * 컴포넌트 명 설정.
     * @param name
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * 컴포넌트 명 리턴.
     * @return String
     */
    @Override
    public String getName() {
        return this.name;
    }
    
    /**
     * 대상 디렉토리 설정.
     * 
     * 단수로 설정 가능. 쉼표로 구분해서 복수 설정 가능.
     * 설정 값에 환경변수 참조 가능.
     * @param target
     * @throws AppIntegrationException
     */
    public void setTarget(String target) throws AppIntegrationException {
        // A null value leaves earlier targets unchanged. Each token is trimmed and expanded
        // through replaceByProperties. An empty split leaves zero targets, so passes process
        // nothing.
        if(null != target) {
            String[] tokens = StringUtils.split(target, ",");
            this.targetCount = (null == tokens) ? 0 : tokens.length;
            this.targets = new String[targetCount];
            this.targetDirs = new File[targetCount];
            for(int i = 0; i < targetCount; i ++) {
                this.targets[i] = StringUtils.replaceByProperties(tokens[i].trim());
                targetDirs[i] = new File(targets[i]);
            }
        }
        
        if(logger.isDebugEnabled()) {
            logger.debug("targetCount: " + targetCount);
            for(int i = 0; i < targetCount; i ++) {
                logger.debug("targets[" + i + "]: " + targets[i]);
            }
        }
    }
    
    /**
     * 대상 디렉토리 리턴.
     * @return String 
     */
    public String getTarget() {
        if(targetCount > 0) {
            // Null is returned when no target is set. Otherwise the expanded paths are returned,
            // not the original configured text.
            return StringUtils.join(targets, ",");
        } else {
            return null;
        }
    }
    
    /**
     * Work 디렉토리 설정.
     * 
     * 설정된 곳으로 Target 디렉토리의 파일을 이동한 후 Consume(전송)함.
     * 단수로 설정 가능. 쉼표로 구분해서 복수 설정 가능.
     * 설정 값에 환경변수 참조 가능.
     * @param workDirConf
     */
    public void setWorkDir(String workDirConf) {
        this.workDirConf = workDirConf;
    }
    
    /**
     * Work 디렉토리 리턴.
     * @return String
     */
    public String getWorkDir() {
        return workDirConf;
    }
    
    /**
     * 전송 완료 시 대상 파일 삭제 여부 설정.
     * @param deleteAfterSuccess
     */
    public void setDeleteAfterSuccess(boolean deleteAfterSuccess) {
        this.deleteAfterSuccess = deleteAfterSuccess;
    }

    /**
     * 전송 완료 시 대상 파일 삭제 여부 리턴.
     * @return boolean 
     */
    public boolean getDeleteAfterSuccess() {
        return deleteAfterSuccess;
    }

    /**
     * 전송 완료 시 대상 파일 이동할 디렉토리 지정.
     * 
     * 설정 값에 환경변수 참조 가능.
     * @param successDir
     */
    public void setSuccessDir(String successDir) {
        this.successDir = StringUtils.replaceByProperties(successDir);
        this.successDirFile = new File(this.successDir);
    }

    /**
     * 전송 완료 시 대상 파일 이동할 디렉토리 지정 리턴.
     * @return String
     */
    public String getSuccessDir() {
        return successDir;
    }

    /**
     * 전송 실패 시 대상 파일 삭제 여부 설정.
     * @param deleteAfterFailure
     */
    public void setDeleteAfterFailure(boolean deleteAfterFailure) {
        this.deleteAfterFailure = deleteAfterFailure;
    }

    /**
     * 전송 실패 시 대상 파일 삭제 여부 리턴.
     * @return boolean 
     */
    public boolean getDeleteAfterFailure() {
        return deleteAfterFailure;
    }

    /**
     * 전송 실패 시 대상 파일 이동할 디렉토리 지정.
     * 
     * 설정 값에 환경변수 참조 가능.
     * @param failureDir
     */
    public void setFailureDir(String failureDir) {
        this.failureDir = StringUtils.replaceByProperties(failureDir);
        this.failureDirFile = new File(this.failureDir);
    }
    
    /**
     * 전송 실패 시 대상 파일 이동할 디렉토리 지정 리턴.
     * @return String
     */
    public String getFailureDir() {
        return failureDir;
    }

    /**
     * Consumer 설정.
     * 
     * Configurator 에 의해 컴포넌트 초기화 시 설정됨.
     * @param consumers
     */
    @Override
    public void setConsumers(final List consumers) {
        this.consumers = consumers;
    }
    
    /**
     * Consumer 리턴.
     * @return List
     */
    @Override
    public List getConsumers() {
        return this.consumers;
    }

    /**
     * 파일 Consume 반복 주기 설정.
     * @param millis
     */
    @Override
    public void setWatchInterval(long millis) {
        this.watchInterval = millis;
    }

    /**
     * 파일 Consume 반복 주기 리턴.
     * @return long 
     */
    @Override
    public long getWatchInterval() {
        return watchInterval;
    }
    
    /**
     * 정상 Watch 주기 설정.
     * @param millis
     */
    public void setMaxNormalWatchInterval(long millis) {
        this.maxNormalWatchInterval = millis;
    }

    /**
     * 정상 Watch  리턴.
     * @return long 
     */
    public long getMaxNormalWatchInterval() {
        return this.maxNormalWatchInterval;
    }

    /**
     * Process interval 설정.
     * @param millis
     */
    public void setProcessInterval(long millis) {
        this.processInterval = millis;
    }

    /**
     * Process interval 리턴.
     * @return long 
     */
    public long getProcessInterval() {
        return this.processInterval;
    }

    /**
     * 파일 필터링 사용 여부 설정.
     * @param useFileNameFilter
     */
    public void setUseFileNameFilter(boolean useFileNameFilter) {
        this.useFileNameFilter = useFileNameFilter;
    }
    
    /**
     * 파일 필터링 사용 여부 리턴.
     * @return boolean 
     */
    public boolean getUseFileNameFilter() {
        return useFileNameFilter;
    }
    
    /**
     * 파일 필터 종류 설정.
     * @param fileNameFilterType
     */
    public void setFileNameFilterType(String fileNameFilterType) {
        // Values other than awk, glob and perl are ignored, keeping the current type.
        if("awk".equals(fileNameFilterType) 
                || "glob".equals(fileNameFilterType)
                || "perl".equals(fileNameFilterType)
        ) {
            this.fileNameFilterType = fileNameFilterType;
        }
    }

    /**
     * 파일 필터 종류 리턴.
     * @return String
     */
    public String getFileNameFilterType() {
        return fileNameFilterType;
    }

    /**
     * 파일 필터 regex 설정.
     * @param fileNameFilterRegex
     */
    public void setFileNameFilterRegex(String fileNameFilterRegex) {
        this.fileNameFilterRegex = fileNameFilterRegex;
    }

    /**
     * 파일 필터 regex 리턴.
     * @return String
     */
    public String getFileNameFilterRegex() {
        return this.fileNameFilterRegex;
    }

    /**
     * 파일 필터 Option 설정.
     * @param fileNameFilterOption
     */
    public void setFileNameFilterOption(String fileNameFilterOption) {
        this.fileNameFilterOption = fileNameFilterOption;
    }

    /**
     * 파일 필터 Option 설정 리턴.
     * @return String
     */
    public String getFileNameFilterOption() {
        return this.fileNameFilterOption;
    }

    /**
     * 한 번에  처리할 최대 파일 수 설정.
     * @param maxFileMatchCount
     */
    public void setMaxFileMatchCount(int maxFileMatchCount) {
        this.maxFileMatchCount = maxFileMatchCount;
    }

    /**
     * 한 번에  처리할 최대 파일 수 설정 리턴.
     * @return int
     */
    public int getMaxFileMatchCount() {
        return this.maxFileMatchCount;
    }
    
    /**
     * File Comparator 클래스명 설정. 설정하지 않으면 정렬하지 않음.
     * @param fileComparatorClass
     */
    public void setFileComparatorClass(String fileComparatorClass) {
        this.fileComparatorClass = fileComparatorClass;
    }

    /**
     * File Comparator class name.
     * @return String
     */
    public String getFileComparatorClass() {
        return this.fileComparatorClass;
    }
    
    /**
     * set include dirrectory in list or not
     * @param includeDirectory
     */
    public void setIncludeDirectory(boolean includeDirectory) {
        this.includeDirectory = includeDirectory;
    }
    
    /**
     * get include dirrectory in list or not
     * @return boolean
     */
    public boolean getIncludeDirectory() {
        return this.includeDirectory;
    }
    
    /**
     * Priority base dir를 모니터링할 것인지 여부 설정.
     * @param multipleDirsWatchOption
     */
    public void setMultipleDirsWatchOption(int multipleDirsWatchOption) {
        this.multipleDirsWatchOption = multipleDirsWatchOption;
    }

    /**
     * Priority base dir를 모니터링할 것인지 여부 리턴.
     * @return int
     */
    public int getMultipleDirsWatchOption() {
        return this.multipleDirsWatchOption;
    }
    
    /**
     * use fastfs or not.
     * @param useFastFileSystem
     */
    public void setUseFastFileSystem(boolean useFastFileSystem) {
        this.useFastFileSystem = useFastFileSystem;
    }

    /**
     * use fastfs or not.
     * @return boolean
     */
    public boolean getUseFastFileSystem() {
        return this.useFastFileSystem;
    }

    /**
     * Runnable 객체를 생성하여 실행.
     */
    @Override
    public void start() throws AppIntegrationException {
        // Only the exact option "case-insensitive" gives 1. Every other option, including
        // "default", gives 0. Any type other than awk or glob is built as a Perl5 filter.
        int filenameFilterOption = 0;

        if("awk".equals(this.fileNameFilterType)) {
            // Awk Filename Filter
            if("case-insensitive".equals(this.fileNameFilterOption)) {
                filenameFilterOption = 1;
            } else {
                filenameFilterOption = 0;
            }
            if(this.maxFileMatchCount > 0) {
                // A positive maxFileMatchCount selects the Limited filter with that cap. Zero or a
                // negative value uses the uncapped oro filter. The filter is applied only when
                // useFileNameFilter is true.
                this.filenameFilter = new LimitedAwkFilenameFilter(this.fileNameFilterRegex, filenameFilterOption, maxFileMatchCount);
            } else {
                this.filenameFilter = new AwkFilenameFilter(this.fileNameFilterRegex, filenameFilterOption);
            }
        } else if("glob".equals(this.fileNameFilterType)) {
            // Glob Filename Filter
            if("case-insensitive".equals(this.fileNameFilterOption)) {
                filenameFilterOption = 1;
            } else {
                filenameFilterOption = 0;
            }
            if(this.maxFileMatchCount > 0) {
                this.filenameFilter = new LimitedGlobFilenameFilter(this.fileNameFilterRegex, filenameFilterOption, maxFileMatchCount);
            } else {
                this.filenameFilter = new GlobFilenameFilter(this.fileNameFilterRegex, filenameFilterOption);
            }
        } else {
            // Perl5 Filename Filter
            if("case-insensitive".equals(this.fileNameFilterOption)) {
                filenameFilterOption = 1;
            } else {
                filenameFilterOption = 0;
            }
            if(this.maxFileMatchCount > 0) {
                this.filenameFilter = new LimitedPerl5FilenameFilter(this.fileNameFilterRegex, filenameFilterOption, maxFileMatchCount);
            } else {
                this.filenameFilter = new Perl5FilenameFilter(this.fileNameFilterRegex, filenameFilterOption); 
            }
        }

        // 전송 성공디렉토리 필요한데 없으먼 만든담....
        if(!this.deleteAfterSuccess) {
            // The success dir is needed only when files are moved rather than deleted. It is
            // created in start if absent.
            if(null == successDirFile) {
                successDirFile = new File(this.successDir);
            }
            if(!successDirFile.exists() || !successDirFile.isDirectory()) {
                successDirFile.mkdirs()   ;
            }
        }
        // 전송 실패디렉토리 필요한데 없으먼 만든담....
        if(!this.deleteAfterFailure) {
            if(null == failureDirFile) {
                failureDirFile = new File(this.failureDir);
            }
            if(!failureDirFile.exists() || !failureDirFile.isDirectory()) {
                failureDirFile.mkdirs()   ;
            }
        }
        
        // File Comparator 객체 확인.
        if(null != this.fileComparatorClass
                && !"".equals(this.fileComparatorClass)
        ) {
            try {
                // The comparator class is loaded through the context class loader and needs a
                // public no-argument constructor. On failure the field is left as it was, and a
                // null comparator means files keep their listing order.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class compClass = cl.loadClass(this.fileComparatorClass);
                if(!useReverseComparator) {
                    // Default(Non-Reverse) Comparator 생성.
                    this.fileComparator = (Comparator)compClass.newInstance();
                } else {
                    // Reverse 정렬
                    this.fileComparator = new ReverseComparator(
                            (Comparator)compClass.newInstance()
                    );
                }
            } catch(Exception e) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("Cannot create an instance of file comparator!", e);
                }
            }
        }
        // Job Thread 생성.
        this.mainJob = new MainJob(this);
        String jobThreadName = null;
        if("FileWatcher".equals(this.name)) {
            // The default component name gets a hash of the target list appended so that several
            // unnamed watchers get distinct thread names. A null target list hashes as the text
            // "null".
            jobThreadName = this.name + ("" + getTarget()).hashCode();
        } else {
            jobThreadName = this.name;
        }
        ManagedThread jobThread = new ManagedThread(this.mainJob, jobThreadName);
        jobThread.start();
    }
    
    /**
     * 파일 정보 등록 Runnable 객체에 Stop Signal 전송.
     */
    @Override
    public void stop() throws AppIntegrationException {
        // This only sets a flag. The worker notices it after its current pass and the following
        // wait, which can take up to watchInterval.
        this.mainJob.stop();
    }
    
    /**
     * Work dir 정보 초기화.
     */
    private void initWorkDirs() {
        // 타겟 디렉토리가 설정된 경우.
        if(targetCount >= 0) {
            // Work dir i pairs with target i. A missing or blank entry uses the target dir itself,
            // and entries beyond targetCount are ignored. For example, targets "a,b,c" with work
            // dirs "w1,,w3" give w1, b, w3.
            workDirs = new String[targetCount];
            String[] tokens = null;
            if(null != workDirConf) {
                tokens = StringUtils.split(workDirConf, ",");
            }
            int workDirCount = (null == tokens) ? 0 : tokens.length;

            workDirs = new String[targetCount];
            workDirFiles = new File[targetCount];
            for(int i = 0; i < targetCount; i ++) {
                // 해당 인덱스의 workDir 설정이 없으면 targetDir와 동일하게 사용.
                boolean workDirIsSameAsTargetDir = (null == tokens) || (i >= workDirCount);
                if(!workDirIsSameAsTargetDir) {
                    workDirIsSameAsTargetDir = null == tokens[i] || "".equals(tokens[i].trim()) ? true : workDirIsSameAsTargetDir;
                }
                // workDir이 설정되지 않았으면 targetDir를 그대로 사용한다.
                if(workDirIsSameAsTargetDir) {
                    this.workDirs[i] = targets[i];
                    this.workDirFiles[i] = targetDirs[i];
                } else {
                    workDirs[i] = StringUtils.replaceByProperties(tokens[i].trim());
                    workDirFiles[i] = new File(workDirs[i]);
                }
                // Work디렉토리가 없으먼 만들담...
                try {
                    // mkdirs reports failure by returning false. The catch covers only exceptions
                    // such as a security check.
                    if(!workDirFiles[i].isDirectory()) {
                        workDirFiles[i].mkdirs()   ;
                    }
                } catch(Exception e) {
                    if(logger.isDebugEnabled()) {
                        logger.error("Cannot initialize work dir: " + workDirFiles[i], e);
                    } else if(logger.isEnabledFor(Priority.ERROR)) {
                        logger.error("Cannot initialize work dir: " + workDirFiles[i]);
                    }
                }
            }
        }
    }
    
    /**
     * 대상 디렉토리의 파일을 검색하여 Consumer 에 전달하는 클래스.
     *
     */
    class MainJob implements Runnable {
        /** Stop 플래그 */
        private volatile boolean stopRequested = false;
        /** Consume 시 사용할 컨텍스트 */
        private ConsumeContext consumeContext = null;
        
        /**
         * 생성자.
         * 
         * @param watcher
         */
        public MainJob(Watcher watcher) {
            // The successDir and failureDir values are put into the context once, when start
            // creates the job. Setter calls after that do not reach consumers.
            this.consumeContext = new DefaultConsumeContext();
            this.consumeContext.set("watcher", watcher);
            this.consumeContext.set("successDir", FileWatcher.this.successDir);
            this.consumeContext.set("failureDir", FileWatcher.this.failureDir);
        }
        
        /**
         * 정지 시그널 전송.
         */
        public void stop() {
            this.stopRequested = true;
        }
        
        /**
         * 파일 처리.
         */
        @Override
        public void run() {
            // Work dir 초기화.
            FileWatcher.this.initWorkDirs();
            
            // Work dirs are prepared on the worker thread before the first pass. setWorkDir and
            // setTarget therefore take effect only if called before start.
            while(!this.stopRequested) {
                if(FileWatcher.this.useFastFileSystem) {
                    // FastFileSystem 사용
                    if(DIRS_SAME_PRIORITY == FileWatcher.this.multipleDirsWatchOption) {
                        processFilesBasedOnSamePriorityDirsUsingFFS();
                    } else {
                        processFilesBasedOnPriorityDirsUsingFFS();
                    }
                } else {
                    // File object array based processing 
                    if(DIRS_SAME_PRIORITY == FileWatcher.this.multipleDirsWatchOption) {
                        processFilesBasedOnSamePriorityDirs();
                    } else {
                        this.processFilesBasedOnPriorityDirs();
                    }
                }
                synchronized(this) {
                    // Between passes the job waits watchInterval ms. An interrupt only ends the
                    // wait early, and the loop continues unless a stop was requested.
                    try { this.wait(FileWatcher.this.watchInterval); } catch(InterruptedException ie) {}
                }
            }
        }

        /**
         * 대상 디렉토리 내 파일 리스팅 & 리스팅 된 파일 메시지 전송. (FastFileSystem 사용)
         * 대상 디렉토리에 대해 우선순위 베이스로 처리함.
         */
        private void processFilesBasedOnPriorityDirsUsingFFS() {
            int targetIndex = 0;
            int fileIndex = 0;
            FastFile[] tempFiles = null;
            // The interval is captured once per pass, so any later increase is detected by
            // comparison against this value.
            long currentWatchInterval = FileWatcher.this.watchInterval;
            while(targetIndex < FileWatcher.this.targetCount) {
                File targetDir = FileWatcher.this.targetDirs[targetIndex];
                FastFileSystem ffs = new FastFileSystem(targetDir);
                FastFile[] files = null;
                if(null == tempFiles) {
                    if(targetDir.isDirectory()) {
                        // 대상 디렉토리 내 파일 가져옴.
                        try {
                            // When the filter implements Initializable, it is initialized again
                            // before every listing. All listing sites in this class do the same.
                            if(FileWatcher.this.useFileNameFilter) {
                                // 필터링 기능 사용.
                                if(FileWatcher.this.filenameFilter instanceof Initializable) {
                                    ((Initializable)FileWatcher.this.filenameFilter).initialize();
                                }
                                files = ffs.list(FileWatcher.this.filenameFilter);
                            } else {
                                files = ffs.list();
                            }
                        } catch(Exception e) {
                            if(logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot list files with filter: " + FileWatcher.this.filenameFilter);
                            }
                        }
                    } else {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("The target directory doesn't exist: " + targetDir);
                        }
                    }
                } else {
                    // 이전 반복에서 다시 리스팅 한 파일들을 처리함.
                    files = tempFiles;
                    tempFiles = null;
                }
                int fileCount = (null == files) ? 0 : files.length;
                
                // 리스팅 된 Count 가 1 보다 크면 정렬 설정이 있을 때 정렬 수행.
                if(fileCount > 1 && null != FileWatcher.this.fileComparator) {
                    try {
                        // The end index is inclusive. A failing sort is logged and leaves the
                        // array in whatever order the sort had reached.
                        QSortAlgorithm.sort(files, 0 , fileCount - 1, FileWatcher.this.fileComparator);
                    } catch(Exception e) {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("Cannot sort properly!", e);
                        }
                    }
                }

                boolean progressed = false;
                fileIndex = 0;
                while(fileIndex < fileCount) {
                    // The FastFileSystem variant never moves files to a work dir. Files are
                    // consumed from the target directory itself.
                    FastFile file = files[fileIndex];
                    if(!FileWatcher.this.includeDirectory) {
                        if(file.getFile().isDirectory()) {
                            fileIndex ++;
                            continue;
                        }
                    }
                    File workingFile = file.getFile();
                    if(logger.isInfoEnabled()) {
                        logger.info("Watcher will process the working file: " + workingFile);
                    }
                    // Working 파일 처리한다. (읽기, 전송, 성공/실패 처리)
                    processWorkingFile(workingFile);
                    // A dangling link does not exist() but stays listed, so links are not followed.
                    if(!Files.exists(file.getFile().toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        progressed = true;
                    }
                    
                    // 파일 처리 후 Sleep.
                    if(FileWatcher.this.processInterval > 0) {
                        synchronized(this) {
                            try { this.wait(FileWatcher.this.processInterval); } catch(Exception e) {}
                        }
                    }

                    // watchInterval 이 늘지 않았고 maxNormalWatchInterval 미만이면 다음 파일 처리.
                    if((FileWatcher.this.watchInterval <= currentWatchInterval) && (FileWatcher.this.watchInterval < FileWatcher.this.maxNormalWatchInterval)) {
                        fileIndex ++;
                    } else {
                        // 그렇지 않으면 메인 반복으로 빠져나감.
                        break;
                    }
                }
                // watchInterval 이 늘지 않았고 maxNormalWatchInterval 미만일 때만 계속 처리.
                if((FileWatcher.this.watchInterval <= currentWatchInterval)
                        && (FileWatcher.this.watchInterval < FileWatcher.this.maxNormalWatchInterval)
                ) {
                    if(targetDir.isDirectory()) {
                        // 남은 파일이 있는지 다시 리스팅.
                        try {
                            if(FileWatcher.this.useFileNameFilter) {
                                // 필터링 기능 사용.
                                if(FileWatcher.this.filenameFilter instanceof Initializable) {
                                    ((Initializable)FileWatcher.this.filenameFilter).initialize();
                                }
                                tempFiles = ffs.list(FileWatcher.this.filenameFilter);
                            } else {
                                tempFiles = ffs.list();
                            }
                        } catch(Exception e) {
                            if(logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot list files with filter: " + FileWatcher.this.filenameFilter);
                            }
                        }
                        int tempFileCount = (null == tempFiles) ? 0 : tempFiles.length;
                        // The target index advances when the relisting is empty or failed, or
                        // when no listed entry was removed in this round.
                        // Otherwise the new list is processed on the next iteration without
                        // listing again at the top. As a result, a later target is reached only
                        // after every earlier one has been drained or has stopped shrinking.
                        if(tempFileCount < 1 || !progressed) {
                            // 더 처리할 파일 없으면 다음 타겟으로 넘어감.
                            tempFiles = null;
                            // Target 인덱스 증가.
                            targetIndex ++;
                        } else {
                            if(logger.isInfoEnabled()) {
                                logger.info("There're more files. Will do the next files.");
                            }
                        }
                    } else {
                        // 다음 디렉토리.
                        tempFiles = null;
                        // Target 인덱스 증가.
                        targetIndex ++;
                    }
                } else {
                    // 메인 반복으로 빠져나옴.
                    break;
                }
            }
        }

        /**
         * In same-priority mode, the FastFileSystem option has no effect and the plain File
         * listing is used.
         */
        private void processFilesBasedOnSamePriorityDirsUsingFFS() {
            this.processFilesBasedOnSamePriorityDirs();
        }

        /**
         * 대상 디렉토리 내 파일 리스팅 & 리스팅 된 파일 메시지 전송.
         */
        private void processFilesBasedOnPriorityDirs() {
            int targetIndex = 0;
            int fileIndex = 0;
            File[] tempFiles = null;
            long currentWatchInterval = FileWatcher.this.watchInterval;
            while(targetIndex < FileWatcher.this.targetCount) {
                File targetDir = FileWatcher.this.targetDirs[targetIndex];
                File workDirFile = FileWatcher.this.workDirFiles[targetIndex];
                File[] files = null;
                if(null == tempFiles) {
                    if(targetDir.isDirectory()) {
                        // 대상 디렉토리 내 파일 가져옴.
                        try {
                            if(FileWatcher.this.useFileNameFilter) {
                                // 필터링 기능 사용.
                                if(FileWatcher.this.filenameFilter instanceof Initializable) {
                                    ((Initializable)FileWatcher.this.filenameFilter).initialize();
                                }
                                files = targetDir.listFiles(FileWatcher.this.filenameFilter);
                            } else {
                                files = targetDir.listFiles();
                            }
                        } catch(Exception e) {
                            if(logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot list files with filter: " + FileWatcher.this.filenameFilter);
                            }
                        }
                    } else {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("The target directory doesn't exist: " + targetDir);
                        }
                    }
                } else {
                    // 이전 반복에서 다시 리스팅 한 파일들을 처리함.
                    files = tempFiles;
                    tempFiles = null;
                }
                int fileCount = (null == files) ? 0 : files.length;
                
                // 리스팅 된 Count 가 1 보다 크면 정렬 설정이 있을 때 정렬 수행.
                if(fileCount > 1 && null != FileWatcher.this.fileComparator) {
                    try {
                        QSortAlgorithm.sort(files, 0 , fileCount - 1, FileWatcher.this.fileComparator);
                    } catch(Exception e) {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("Cannot sort properly!", e);
                        }
                    }
                }

                boolean progressed = false;
                fileIndex = 0;
                while(fileIndex < fileCount) {
                    File file = files[fileIndex];
                    File workingFile = null;
                    // When includeDirectory is false, directories are skipped. Otherwise a
                    // directory is moved and consumed as a whole.
                    if(!FileWatcher.this.includeDirectory) {
                        if(file.isDirectory()) {
                            fileIndex ++;
                            continue;
                        }
                    }
                    
                    if(logger.isInfoEnabled()) {
                        logger.info("Watcher will process the file: " + file);
                    }
                    // Working 디렉토리가 대상 디렉토리와 다른 경우 파일/디렉토리 이동.
                    if(!targetDir.equals(workDirFile)) {
                        // MOVE 시 파일 이름을 그대로 유지한다.
                        // 같은 이름의 파일이 Work 디렉토리에 있으면 덮어쓰거나 이동에 실패할 수 있음.
                        synchronized(file) {
                            // The file is moved into the work dir before consuming, so consumers
                            // receive the work dir path.
                            workingFile = moveFileToAnotherDir(file, workDirFile);
                        }
                    } else {
                        workingFile = file;
                    }
                    if(logger.isInfoEnabled()) {
                        logger.info("Watcher will process the working file: " + workingFile);
                    }
                    // Working 파일 처리한다. (읽기, 전송, 성공/실패 처리)
                    processWorkingFile(workingFile);
                    if(!Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                        progressed = true;
                    }
                    
                    // 파일 처리 후 Sleep.
                    if(FileWatcher.this.processInterval > 0) {
                        synchronized(this) {
                            try { this.wait(FileWatcher.this.processInterval); } catch(Exception e) {}
                        }
                    }

                    // watchInterval 이 늘지 않았고 maxNormalWatchInterval 미만이면 다음 파일 처리.
                    if((FileWatcher.this.watchInterval <= currentWatchInterval) && (FileWatcher.this.watchInterval < FileWatcher.this.maxNormalWatchInterval)) {
                        fileIndex ++;
                    } else {
                        // 그렇지 않으면 메인 반복으로 빠져나감.
                        break;
                    }
                }
                // watchInterval 이 늘지 않았고 maxNormalWatchInterval 미만일 때만 계속 처리.
                if((FileWatcher.this.watchInterval <= currentWatchInterval)
                        && (FileWatcher.this.watchInterval < FileWatcher.this.maxNormalWatchInterval)
                ) {
                    if(targetDir.isDirectory()) {
                        // 남은 파일이 있는지 다시 리스팅.
                        tempFiles = null;
                        try {
                            if(FileWatcher.this.useFileNameFilter) {
                                // 필터링 기능 사용.
                                if(FileWatcher.this.filenameFilter instanceof Initializable) {
                                    ((Initializable)FileWatcher.this.filenameFilter).initialize();
                                }
                                tempFiles = targetDir.listFiles(FileWatcher.this.filenameFilter);
                            } else {
                                tempFiles = targetDir.listFiles();
                            }
                        } catch(Exception e) {
                        }
                        int tempFileCount = (null == tempFiles) ? 0 : tempFiles.length;
                        // Listing exceptions are ignored here and count as an empty directory,
                        // which moves on to the next target.
                        if(tempFileCount < 1 || !progressed) {
                            // 더 처리할 파일 없으면 다음 타겟으로 넘어감.
                            tempFiles = null;
                            // Target 인덱스 증가.
                            targetIndex ++;
                        } else {
                            if(logger.isInfoEnabled()) {
                                logger.info("There're more files. Will do the next files.");
                            }
                        }
                    } else {
                        // 다음 디렉토리.
                        tempFiles = null;
                        // Target 인덱스 증가.
                        targetIndex ++;
                    }
                } else {
                    // 메인 반복으로 빠져나옴.
                    break;
                }
            }
        }
        
        /**
         * 모든 대상 디렉토리의 파일을 한꺼번에 리스팅 & 리스팅 된 파일 메시지 전송.
         */
        private void processFilesBasedOnSamePriorityDirs() {
            long currentWatchInterval = FileWatcher.this.watchInterval;
            ArrayList fileList = new ArrayList();
            for(int targetIndex = 0; targetIndex < FileWatcher.this.targetCount; targetIndex ++) {
                File targetDir = FileWatcher.this.targetDirs[targetIndex];
                if(targetDir.isDirectory()) {
                    File[] tempFiles = null;
                    // 대상 디렉토리 내 파일 가져옴.
                    try {
                        if(FileWatcher.this.useFileNameFilter) {
                            // 필터링 기능 사용.
                            if(FileWatcher.this.filenameFilter instanceof Initializable) {
                                ((Initializable)FileWatcher.this.filenameFilter).initialize();
                            }
                            tempFiles = targetDir.listFiles(FileWatcher.this.filenameFilter);
                        } else {
                            tempFiles = targetDir.listFiles();
                        }
                    } catch(Exception e) {
                        if(logger.isEnabledFor(Priority.WARN)) {
                            logger.warn("Cannot list files with filter: " + FileWatcher.this.filenameFilter);
                        }
                    }
                    // 리스팅 결과 담아둠.
                    int tempFileCount = (null == tempFiles) ? 0 : tempFiles.length;
                    for(int i = 0; i < tempFileCount; i ++) {
                        fileList.add(tempFiles[i]);
                    }
                }
            }
            int fileCount = fileList.size();
            // 리스팅 된 Count 가 1 보다 크면 정렬 설정이 있을 때 정렬 수행.
            if(fileCount > 1 && null != FileWatcher.this.fileComparator) {
                try {
                    // All targets' files are merged into one list and sorted together, so files
                    // from every directory compete by comparator order alone.
                    QSortAlgorithm.sort(fileList, 0 , fileCount - 1, FileWatcher.this.fileComparator);
                } catch(Exception e) {
                    if(logger.isEnabledFor(Priority.WARN)) {
                        logger.warn("Cannot sort properly!", e);
                    }
                }
            }
            // 파일 정보를 Consumer 로 전달한다.
            Iterator it = fileList.iterator();
            while(it.hasNext()) {
                File file = (File)it.next();
                File workingFile = null;
                // Skipped directories count toward neither sleep nor the continue test.
                if(!FileWatcher.this.includeDirectory) {
                    if(file.isDirectory()) {
                        continue;
                    }
                }
                // 파일의 부모 디렉토리에 해당하는 타겟의 workDir를 찾음.
                File targetDir = file.getParentFile();
                File workDirFile = null;
                for(int i = 0; i < FileWatcher.this.targetCount; i ++) {
                    // listFiles builds children from the target File, so the parent path matches a
                    // target by File.equals on the path text, not by canonical path.
                    if(FileWatcher.this.targetDirs[i].equals(targetDir)) {
                        workDirFile = FileWatcher.this.workDirFiles[i];
                        break;
                    }
                }
                // Without a matching target, the file is moved into the first target dir. With no
                // targets at all, it goes to the JVM temp dir.
                if(null == workDirFile) {
                    // 없으면 타겟이 있을 때 targetDirs[0], 타겟이 없으면 java.io.tmpdir.
                    if(FileWatcher.this.targetCount > 0) {
                        workDirFile = FileWatcher.this.targetDirs[0];
                    } else {
                        workDirFile = new File(System.getProperty("java.io.tmpdir"));
                    }
                }

                if(logger.isInfoEnabled()) {
                    logger.info("Watcher will process the file: " + file);
                }
                // Working 디렉토리가 대상 디렉토리와 다른 경우 파일/디렉토리 이동.
                if(!targetDir.equals(workDirFile)) {
                    // MOVE 시 파일 이름을 그대로 유지한다.
                    // 같은 이름의 파일이 Work 디렉토리에 있으면 덮어쓰거나 이동에 실패할 수 있음.
                    synchronized(file) {
                        workingFile = moveFileToAnotherDir(file, workDirFile);
                    }
                } else {
                    workingFile = file;
                }
                if(logger.isInfoEnabled()) {
                    logger.info("Watcher will process the working file: " + workingFile);
                }
                // Working 파일 처리한다. (읽기, 전송, 성공/실패 처리)
                processWorkingFile(workingFile);
                
                // watchInterval 이 늘지 않았고 maxNormalWatchInterval 미만일 때만 계속 처리.
                if((FileWatcher.this.watchInterval <= currentWatchInterval)
                        && (FileWatcher.this.watchInterval < FileWatcher.this.maxNormalWatchInterval)
                ) {
                } else {
                    // 메인 반복으로 빠져나감.
                    break;
                }
                
                // 파일 처리 후 Sleep.
                if(FileWatcher.this.processInterval > 0) {
                    // Here the continue test runs before the sleep, so a pass that stops early
                    // skips the last processInterval wait.
                    synchronized(this) {
                        try { this.wait(FileWatcher.this.processInterval); } catch(Exception e) {}
                    }
                }
            }
        }

        /**
         * Working 파일을 Consume 한다.
         * @param workingFile
         */
        private void processWorkingFile(File workingFile) {
            // Working 파일 전송 시도.
            synchronized(workingFile) {
                // Code 0 deletes the file or moves it to successDirFile. Code 5 leaves the working
                // file where it is. Any other code deletes it or moves it to failureDirFile.
                // Directories are removed recursively.
                int sc = this.sendFileToConsumers(workingFile);

                // Success 코드 검사해서 파일 삭제
                if(0 == sc) {
                    // 전송 성공 후 파일 삭제.
                    if(FileWatcher.this.deleteAfterSuccess) {
                        if(workingFile.isFile()) {
                            // A working file that is neither a file nor a directory, for example
                            // already gone, is left alone.
                            if(!workingFile.delete() && logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot delete file: " + workingFile);
                            }
                        } else if(workingFile.isDirectory()) {
                            if(!removeDir(workingFile, true) && logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot remove dir: " + workingFile);
                            }
                        }
                    } else {
                        // 전송 성공 후 파일이동
                        moveFileToAnotherDir(workingFile, FileWatcher.this.successDirFile);
                    }
                } else if(5 != sc) {
                    // 코드 5 가 아니면 실패로 처리.
                    // 전송 실패 후 파일 삭제.
                    if(FileWatcher.this.deleteAfterFailure) {
                        if(workingFile.isFile()) {
                            if(!workingFile.delete() && logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot delete file: " + workingFile);
                            }
                        } else if(workingFile.isDirectory()) {
                            if(!removeDir(workingFile, true) && logger.isEnabledFor(Priority.WARN)) {
                                logger.warn("Cannot remove dir: " + workingFile);
                            }
                        }
                    } else {
                        // 전송 실패 후 파일 이동.
                        moveFileToAnotherDir(workingFile, FileWatcher.this.failureDirFile);
                    }
                }
            }
        }
        
        /**
         * 파일을 Consumer로 전송.
         * @param file
         * @return int
         */
        private int sendFileToConsumers(File file) {
            // The result is the code of the last consumer in the list only. 0 means success, 5
            // means neither success nor failure, and any other value means failure. An empty
            // consumer list returns 0, so the file is treated as consumed successfully.
            int sc = 0;
            Iterator it = FileWatcher.this.consumers.iterator();
            int cnt = 0;
            while(it.hasNext()) {
                Consumer consumer = (Consumer)it.next();
                try {
                    sc = consumer.consume(this.consumeContext, file.getCanonicalPath());
                } catch(Exception e) {
                    // A thrown exception maps to 5, which leaves the file neither deleted nor
                    // moved. A later consumer in the list can still overwrite this code.
                    sc = 5;
                    if(logger.isEnabledFor(Priority.WARN)) {
                        logger.warn("Error during consuming: " + e.getMessage());
                    }
                } finally {
                    // 스레드 Disposable 객체들 정리.
                    try {
                        // Disposables are released after every consumer call. When the current
                        // thread is not a ManagedThread, the cast fails and the Throwable is
                        // ignored.
                        ManagedThread mt = (ManagedThread)Thread.currentThread();
                        mt.releaseDisposables();
                    } catch(Throwable th) {}
                }
            }
            
            return sc;
        }

        /**
         * 이동할 대상 디렉토리에 파일 움직임.
         * @param file
         * @param dir
         * @return File
         */
        private File moveFileToAnotherDir(File file, File dir) {
            File movedFile = null;
            try {
                String filePath = file.getCanonicalPath();
                // The file keeps its own name under the new dir. For example, /data/in/a.txt moved
                // to /data/work becomes /data/work/a.txt.
                int offset = filePath.lastIndexOf(File.separatorChar);
                String fileName = filePath.substring(offset + 1);
                String movedFileName = new StringBuffer(dir.getCanonicalPath()).append(
                            File.separatorChar).append(fileName).toString();
                movedFile = new File(movedFileName);
                if(file.isFile()) {
                    moveFileTo(file, movedFile);
                } else if(file.isDirectory()) {
                    moveDirTo(file, movedFile);
                }
            } catch(Exception e) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("Cannot move file!", e);
                }
            }
            // The destination File is returned even when the move did not succeed. It is null only
            // when resolving a canonical path throws.
            return movedFile;
        }
        
        /**
         * 원본 파일을 이동할 파일 명으로 이동(변경)
         * @param source
         * @param dest
         */
        private void moveFileTo(File source, File dest) {
            try {
                // Rename is tried first. renameTo returns false rather than throwing, for example
                // across file systems, and that falls back to a byte copy followed by deleting the
                // source.
                boolean renamed = source.renameTo(dest);
                // 이름 변경에 실패하면 Copy 후 delete().
                if(!renamed) {
                    FileInputStream fis = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    boolean copied = false;
                    try {
                        fis = new FileInputStream(source);
                        bis = new BufferedInputStream(fis);
                        fos = new FileOutputStream(dest);
                        bos = new BufferedOutputStream(fos);
                        
                        // The copy runs in chunks of 4096 bytes. A read result of -1 marks the end
                        // of the source.
                        byte bytes[] = new byte[BUFFER_LEN];
                        for(int readLen = bis.read(bytes, 0, BUFFER_LEN);
                                -1 != readLen;
                                readLen = bis.read(bytes, 0, BUFFER_LEN)
                        ) {
                            bos.write(bytes, 0, readLen);
                        }
                        bos.flush();
                        copied = true;
                    } catch(Exception ioe) {
                        if(logger.isEnabledFor(Priority.ERROR)) {
                            if(logger.isDebugEnabled()) {
                                if(logger.isEnabledFor(Priority.ERROR)) {
                                    logger.error("Cannot raw copy file: " + ioe.getMessage(), ioe);
                                }
                            } else if(logger.isEnabledFor(Priority.ERROR)) {
                                logger.error("Cannot raw copy file: " + ioe.getMessage());
                            }
                        }
                    } finally {
                        // The buffered output stream is closed before its raw stream so that
                        // buffered bytes are flushed. Each close has its own try so one failure
                        // does not skip the others.
                        if(null != bos) try { bos.close(); } catch(Exception e) {}
                        if(null != fos) try { fos.close(); } catch(Exception e) {}
                        if(null != bis) try { bis.close(); } catch(Exception e) {}
                        if(null != fis) try { fis.close(); } catch(Exception e) {}
                    }
                    // 복사 후 삭제, 실패 시 원본이 남음.
                    if(copied && !source.delete() && logger.isEnabledFor(Priority.WARN)) {
                        logger.warn("Cannot delete file after moving file: " + source);
                    }
                }
            } catch(Exception e) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("Cannot move file: " + source + " --> " + dest);
                }
            }
        }
        
        /**
         * 원본 디렉토리를 이동할 디렉토리 명으로 이동(변경)
         * @param source
         * @param dest
         */
        private void moveDirTo(File source, File dest) {
            try {
                boolean renamed = source.renameTo(dest);
                // 이름 변경에 실패하면 하위 파일들을 하나씩 이동 후 delete().
                if(!renamed) {
                    // 이동할 디렉토리 먼저 만들고  copy 시작함.
                    dest.mkdirs();
                    // The destination dir is created first. Each child then goes through
                    // moveFileToAnotherDir, which recurses into subdirectories. The final delete
                    // of the source succeeds only if it was emptied.
                    File[] subFiles = source.listFiles();
                    int subFileCount = (null == subFiles) ? 0 : subFiles.length;
                    for(int i = 0; i < subFileCount; i ++) {
                        File subSource = subFiles[i];
                        moveFileToAnotherDir(subSource, dest);
                    }
                    // 하위 파일을 모두 움직였으므로 원본 디렉토리 삭제.
                    source.delete();
                }
            } catch(Exception e) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    logger.warn("Cannot move file: " + source + " --> " + dest);
                }
            }
        }
        
        /**
         * 디렉토리 삭제. (내부 파일 삭제 포함)
         * @param dir
         * @param includeAll
         * @return boolean
         */
        private boolean removeDir(File dir, boolean includeAll) {
            // Deletion runs depth first and stops at the first child that cannot be removed,
            // returning false and leaving the remaining entries. With includeAll false, only an
            // empty directory can be deleted. A null listing is treated as no children.
            boolean removed = false;
            try {
                if(includeAll) {
                    File[] files = dir.listFiles();
                    int fileCount = (null == files) ? 0 : files.length;
                    for(int i = 0; i < fileCount; i ++) {
                        File file = files[i];
                        if(file.isFile()) {
                            removed = file.delete();
                        } else {
                            removed = removeDir(file, includeAll);
                        }
                        if(!removed) {
                            return removed;
                        }
                    }
                }
                removed = dir.delete();
            } catch(Exception e) {
                if(logger.isEnabledFor(Priority.WARN)) {
                    if(logger.isDebugEnabled()) {
                        logger.warn("Cannot removeDir: " + e.getMessage(), e);
                    } else {
                        logger.warn("Cannot removeDir: " + e.getMessage());
                    }
                }
            }
            return removed;
        }
    }
}
