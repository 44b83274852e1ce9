# Pelvitra Manager update helper. ManagerUpgrade.launch runs it with -EncodedCommand after
# ManagerUpgrade.script has put the configuration in below as base64 JSON, then waits for the
# ready file and closes the Manager. The helper installs the verified MSI quietly, writes the
# result file that the next Manager reads once, and starts the Manager again.
$ErrorActionPreference = 'Stop'
$config = [Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('@@CONFIG@@')) | ConvertFrom-Json

function Write-Result([string]$state, [string]$message, [int]$code) {
    if ($message.Length -gt 8000) { $message = $message.Substring(0, 8000) }
    $json = [ordered]@{ version = [string]$config.version; state = $state; message = $message; code = $code } | ConvertTo-Json -Compress
    $pending = "$($config.result).pending"
    [IO.File]::WriteAllText($pending, $json, (New-Object Text.UTF8Encoding($false)))
    Move-Item -LiteralPath $pending -Destination $config.result -Force
}

function Start-Manager {
    $arguments = @($config.arguments | ForEach-Object { '"' + $_ + '"' })
    if ($arguments.Count -gt 0) {
        Start-Process -FilePath $config.exe -ArgumentList $arguments -WorkingDirectory $config.directory
    } else {
        Start-Process -FilePath $config.exe -WorkingDirectory $config.directory
    }
}

# True while the Manager that started this helper runs: the same pid with the same start time.
function Test-Parent {
    $process = Get-Process -Id $config.parent -ErrorAction SilentlyContinue
    if ($null -eq $process) { return $false }
    try { $started = ([DateTimeOffset]$process.StartTime).ToUnixTimeMilliseconds() } catch { return $true }
    return [Math]::Abs($started - [long]$config.parentStarted) -lt 2000
}

$parentClosed = $false
try {
    New-Item -ItemType File -Path $config.ready -Force | Out-Null
    $deadline = (Get-Date).AddMinutes(2)
    while (Test-Parent) {
        if ((Get-Date) -gt $deadline) { throw 'Pelvitra Manager did not close, so the update was not installed.' }
        Start-Sleep -Milliseconds 250
    }
    $parentClosed = $true
    $item = Get-Item -LiteralPath $config.msi
    $hash = (Get-FileHash -LiteralPath $config.msi -Algorithm SHA256).Hash.ToLowerInvariant()
    if ($item.Length -ne [long]$config.size -or $hash -ne $config.hash) {
        throw 'The downloaded Manager installer changed and was not started.'
    }
    $msiexec = Join-Path $env:SystemRoot 'System32\msiexec.exe'
    $install = Start-Process -FilePath $msiexec -Wait -PassThru -ArgumentList @('/i', ('"' + $config.msi + '"'), '/qn', '/norestart', '/l*v', ('"' + $config.log + '"'))
    $code = $install.ExitCode
    if ($code -eq 0 -or $code -eq 3010) {
        Write-Result 'complete' "Pelvitra Manager $($config.version) is installed." $code
    } else {
        Write-Result 'failed' "The Manager update could not be installed (Windows Installer code $code). The previous Manager was kept; the installer log is $($config.log)." $code
    }
    Start-Manager
} catch {
    try { Write-Result 'failed' ("The Manager update could not be installed: " + $_.Exception.Message) 1 } catch { }
    if ($parentClosed -or -not (Test-Parent)) { try { Start-Manager } catch { } }
}
