# Stands in for the level environment of the platform's configuration directory (<configdir>/level_env.sh) that the
# scripts written by the backup server's configure source (JCRCopyRepository.sh): where the level, the SAS home and
# the Java launcher are, and the Java command with the settings the content server's repository.xml reads.
# Copy it to <configdir>/level_env.sh. SAS_HOME defaults to <configdir>/../sashome; the launcher stand-in is
# $SASVJR_HOME/eclipse/plugins/sas.launcher.jar (jar cf ... -C target/classes com/ralnoro/app) and its picklist
# $SAS_HOME/SASPlatformObjectFramework/9.4/picklists/sas.svcs.admin.backup.batch.picklist (the build's class path,
# one entry a line).
LEVEL_ROOT=`cd \`dirname $0\`/.. && pwd`
SAS_HOME=${SAS_HOME:-`cd $LEVEL_ROOT/../sashome && pwd`}
SASVJR_HOME=$SAS_HOME/SASVersionedJarRepository
SASVJR_REPOSITORYPATH=$SASVJR_HOME/eclipse
JAVA_JRE_COMMAND="${JAVA_HOME:+$JAVA_HOME/bin/}java -Dscs.clusterId=${SCS_CLUSTER_ID:-copy} -Dscs.admin.user=${SCS_ADMIN_USER:-sasadm} -Dscs.admin.pwd=${SCS_ADMIN_PWD:-Admin123}"
