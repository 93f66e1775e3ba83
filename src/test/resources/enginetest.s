# Scripts for ScriptEngineTest.
function order
  probe 1 "对话 \"a b\"" true -4
end

function park
  hold 7
  log "after"
end

function branch
  ask 3
  if == 3
    log "three"
  end
  ask 2
  if == 3
    log "wrong"
  else
    log "else"
  end
  yes
  if true
    log "bool"
  end
  nothing
  if false
    log "none"
  end
end

function named
  map.probe 5
  log "own"
end

function unknown
  noSuchApi 1 "x"
  nobody.probe 2
  log "after"
end

function spawn
  spawn
  log "released"
end

function free
  free
end
