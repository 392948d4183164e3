package jetbrains.jetpass.service.bean;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.jetpass.service.api.JetPassAuthSettings;
import jetbrains.jetpass.service.api.JetPassMainApp;
import jetbrains.jetpass.service.api.JetPassService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The hub application of one servlet context: the settings that configuration parameters write, the
 * defaults they fall back to, and the root entities. Java, because callers use both
 * {@code setHostedInstanceDomain(v)} and {@code hostedInstanceDomain}.
 */
@Component("jetPass")
@Scope("local")
public class JetPassMainAppImpl implements JetPassMainApp {
    /**
     * Records a REST list returns when the request gives no limit.
     */
    public static final int DEFAULT_TOP = 100;

    private final JetPassService jetPassService = JetPassStore.createJetPassService();
    private final JetPassAuthSettings auth = new JetPassAuthSettings();
    private final AuthModuleDefaults authModule = new AuthModuleDefaults(this);
    private final HubUrlMapper urlMapper = new HubUrlMapper();

    private volatile String hostedInstanceDomain;
    private volatile String frontEndUri;
    private volatile String masterServiceID;
    private volatile String importFolder;
    private volatile String hubInstallationType;
    private volatile String confDirectoryPath;
    private volatile int defaultTop = DEFAULT_TOP;
    private volatile Set<String> aprioryVerifiedServiceIds = Collections.emptySet();

    @Override
    public String getHostedInstanceDomain() {
        return hostedInstanceDomain;
    }

    public void setHostedInstanceDomain(String hostedInstanceDomain) {
        this.hostedInstanceDomain = hostedInstanceDomain;
    }

    /**
     * The root service; runAsRoot acts as it.
     */
    @Override
    public JetPassService getDefaultService() {
        return jetPassService;
    }

    /**
     * The hub's own service: name, front-end URI patterns and icon.
     */
    public JetPassService getJetPassService() {
        return jetPassService;
    }

    @Override
    public JetPassAuthSettings getAuth() {
        return auth;
    }

    public AuthModuleDefaults getAuthModule() {
        return authModule;
    }

    public HubUrlMapper getUrlMapper() {
        return urlMapper;
    }

    /**
     * Redirect URI of the hub's front-end.
     */
    public String getFrontEndUri() {
        return frontEndUri;
    }

    public void setFrontEndUri(String frontEndUri) {
        this.frontEndUri = frontEndUri;
    }

    /**
     * Id of the service that hosts this hub, null when it runs on its own.
     */
    public String getMasterServiceID() {
        return masterServiceID;
    }

    public void setMasterServiceID(String masterServiceID) {
        this.masterServiceID = masterServiceID;
    }

    /**
     * Folder of imported databases.
     */
    public String getImportFolder() {
        return importFolder;
    }

    public void setImportFolder(String importFolder) {
        this.importFolder = importFolder;
    }

    public String getHubInstallationType() {
        return hubInstallationType;
    }

    public void setHubInstallationType(String hubInstallationType) {
        this.hubInstallationType = hubInstallationType;
    }

    /**
     * Folder of the hub's configuration files, null when not configured.
     */
    public String getConfDirectoryPath() {
        return confDirectoryPath;
    }

    public void setConfDirectoryPath(String confDirectoryPath) {
        this.confDirectoryPath = confDirectoryPath;
    }

    public int getDefaultTop() {
        return defaultTop;
    }

    public void setDefaultTop(int defaultTop) {
        this.defaultTop = defaultTop;
    }

    /**
     * Ids of services that are verified as soon as they are created.
     */
    public Set<String> getAprioryVerifiedServiceIds() {
        return aprioryVerifiedServiceIds;
    }

    public void setAprioryVerifiedServiceIds(Set<String> aprioryVerifiedServiceIds) {
        this.aprioryVerifiedServiceIds = Collections.unmodifiableSet(new LinkedHashSet<>(aprioryVerifiedServiceIds));
    }

    /**
     * The stored backup schedule (a Quartz cron expression), null when backups are not scheduled.
     */
    public String getBackupCronExpression() {
        return JetPassStore.getBackupCronExpression();
    }

    /**
     * Stores the backup schedule; a change reschedules the backup job (BackupCronExpressionUpdateSubscriber).
     */
    public void setBackupCronExpression(String cronExpression) {
        JetPassStore.setBackupCronExpression(cronExpression);
    }

    /**
     * Number of backup files kept, 0 when rotation is off.
     */
    public int getBackupCountToKeep() {
        return JetPassStore.getBackupCountToKeep();
    }

    public void setBackupCountToKeep(int countToKeep) {
        JetPassStore.setBackupCountToKeep(countToKeep);
    }

    /**
     * The licence given by the {@code licenseName}/{@code licenseKey} parameters; both null when unset.
     */
    public LicenseSettings getFreeLicenseSettings() {
        return JetPassStore.readFreeLicenseSettings();
    }

    @Override
    public void init(String baseUrl) {
        JetPassStore.init(baseUrl);
    }
}
