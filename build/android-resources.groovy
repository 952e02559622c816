// Build step (gmavenplus): puts the Android libraries (AARs) to work without the Android Gradle plugin.
// Each AAR's classes.jar goes into target/classes (test-scoped ones into target/test-classes), its res/ goes
// to aapt; AARs built on the old support library are jetified first. aapt then links the app's resources
// with them into target/resources.ap_ (read by Robolectric) and writes R for the app and each library package.
import com.android.tools.build.jetifier.core.config.ConfigParser
import com.android.tools.build.jetifier.processor.FileMapping
import com.android.tools.build.jetifier.processor.Processor
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def rDir = new File(target, 'generated-sources/r')
aarRoot.mkdirs(); rDir.mkdirs()
def processor = null
def resDirs = [], packages = []

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def aar = artifact.file
    def dir = new File(aarRoot, artifact.artifactId + '-' + artifact.version)
    if (!artifact.groupId.startsWith('androidx.') && !artifact.groupId.startsWith('com.google.')) {
        if (processor == null) {
            processor = Processor.getField('Companion').get(null).createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                    false, false, true, false, false, null)
        }
        def jetified = new File(aarRoot, artifact.artifactId + '-' + artifact.version + '-jetified.aar')
        if (!jetified.exists()) processor.transform2([new FileMapping(aar, jetified)] as Set, true, false)
        aar = jetified
    }
    def classesDir = new File(artifact.scope == 'test' ? project.build.testOutputDirectory : project.build.outputDirectory)
    new ZipFile(aar).withCloseable { zip ->
        zip.entries().each { entry ->
            if (entry.directory) return
            if (entry.name == 'classes.jar') {
                def jar = new ZipInputStream(zip.getInputStream(entry))
                for (def e = jar.nextEntry; e != null; e = jar.nextEntry) {
                    if (e.directory || e.name.startsWith('META-INF/')) continue
                    def out = new File(classesDir, e.name)
                    out.parentFile.mkdirs()
                    out.bytes = jar.readAllBytes()
                }
            } else if (entry.name.startsWith('res/') || entry.name == 'AndroidManifest.xml') {
                def out = new File(dir, entry.name)
                out.parentFile.mkdirs()
                out.bytes = zip.getInputStream(entry).bytes
            }
        }
    }
    def manifest = new File(dir, 'AndroidManifest.xml')
    def resDir = new File(dir, 'res')
    if (artifact.scope != 'test' && manifest.exists() && resDir.exists()) {
        resDirs << resDir
        packages << (manifest.text =~ /package="([^"]+)"/)[0][1]
    }
}

def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', "${project.basedir}/src/main/AndroidManifest.xml", '-S', "${project.basedir}/src/main/res"]
resDirs.each { command += ['-S', it.path] }
command += ['--extra-packages', packages.unique().join(':'), '-I', project.properties['framework.res'],
            '-J', rDir.path, '-F', new File(target, 'resources.ap_').path]
def process = new ProcessBuilder(command.collect { it.toString() }).redirectErrorStream(true).start()
def output = process.inputStream.text
if (process.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + output)

// BuildConfig of the code's package, as the Android build generates it: a release build (DEBUG false, no
// DEBUG_MODE), with the tech-sheet configuration on.
def buildConfig = new File(rDir, 'com/mirivia/app720/BuildConfig.java')
buildConfig.parentFile.mkdirs()
buildConfig.text = '''package com.mirivia.app720;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String DEBUG_MODE = null;
  public static final String TECH_SHEET_CONFIG = "default";
}
'''
