#!/bin/bash
# The SSH peer of runs and tests: Debian's openssh-server on this machine, port 2222, user lro / lro-pass
# (the settings lro.ssh.* in pom.xml). Idempotent; needs root (CI and the dev machines are).
set -euo pipefail
command -v /usr/sbin/sshd >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server >/dev/null; }
id lro >/dev/null 2>&1 || { useradd -m -s /bin/bash lro; echo 'lro:lro-pass' | chpasswd; }
mkdir -p /run/sshd; ssh-keygen -A >/dev/null
if ! (exec 3<>/dev/tcp/localhost/2222) 2>/dev/null; then
  printf 'Port 2222\nListenAddress localhost\nPasswordAuthentication yes\nKbdInteractiveAuthentication no\nAcceptEnv LANG LC_*\nPrintMotd no\nUsePAM yes\nSubsystem sftp internal-sftp\nPidFile /run/sshd-lro.pid\n' > /run/sshd-lro.conf
  /usr/sbin/sshd -f /run/sshd-lro.conf
fi
