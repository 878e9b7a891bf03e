// Maven puts no AAR on a class path: unpack each AAR's classes.jar and libs/*.jar into the output
// folders, copy its res/ aside for aapt, then package all resources and generate the AARs' R classes.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

def out = new File(project.build.directory)
def gen = new File(project.properties['aapt.gen'])
def aarRes = new File(out, 'aar-res')
[gen, aarRes]*.deleteDir()

def unjar = { InputStream input, File dest ->
    def zip = new ZipInputStream(input)
    for (def e = zip.nextEntry; e != null; e = zip.nextEntry) {
        if (e.directory || e.name == 'META-INF/MANIFEST.MF') continue
        def f = new File(dest, e.name)
        f.parentFile.mkdirs()
        f.withOutputStream { it << zip }
    }
}

def packages = [] as LinkedHashSet
def resDirs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def test = a.scope == 'test'
    def dest = new File(test ? project.build.testOutputDirectory : project.build.outputDirectory)
    def res = new File(aarRes, "${a.groupId}_${a.artifactId}")
    new ZipFile(a.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            if (e.name == 'classes.jar' || e.name ==~ /libs\/[^\/]+\.jar/) {
                unjar(zip.getInputStream(e), dest)
            } else if (!test && e.name == 'AndroidManifest.xml') {
                def m = zip.getInputStream(e).text =~ /package="([^"]+)"/
                if (m.find()) packages << m.group(1)
            } else if (!test && e.name.startsWith('res/')) {
                def f = new File(res, e.name.substring(4))
                f.parentFile.mkdirs()
                if (e.name ==~ /res\/values[^\/]*\/[^\/]+\.xml/) {
                    // Debian's aapt 1 knows neither the short <id name=".."/> nor the API 31 android:lStar
                    f.text = zip.getInputStream(e).getText('UTF-8')
                        .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
                } else {
                    f.withOutputStream { it << zip.getInputStream(e) }
                }
            }
        }
    }
    if (res.directory) resDirs << res
}

def base = project.basedir
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', "$base/src/main/AndroidManifest.xml",
           '-S', "$base/src/main/res"]
resDirs.each { cmd += ['-S', it.path] }
if (new File(base, 'src/main/assets').directory) cmd += ['-A', "$base/src/main/assets"]
gen.mkdirs()
cmd += ['-I', '/usr/share/android-framework-res/framework-res.apk', '-F', "$out/resources.ap_",
        '-J', gen.path, '-m', '--extra-packages', packages.join(':')]
def p = new ProcessBuilder(cmd*.toString()).redirectErrorStream(true).start()
def said = p.inputStream.text
if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: ${cmd.join(' ')}\n$said")
// the app keeps its hand-written R.java
new File(gen, 'lk/kulunu/kulunupayguard/R.java').delete()
project.addCompileSourceRoot(gen.path)
