// Substituto do servidor do Rapid (stubs/): o servidor de verdade não está aqui. Faz, em memória, o que as
// chamadas do app pedem (REST com token Bearer e Socket.IO) e o mínimo do lado da loja para criar corridas
// e ler o resultado.
//
// Uso: PORTA=3000 TOKENS=token-ana,token-bia node servidor.js
'use strict';

const http = require('http');
const { Server } = require('socket.io');

const porta = Number(process.env.PORTA || 3000);
const tokens = new Set((process.env.TOKENS || 'token-teste').split(',').map((t) => t.trim()).filter(Boolean));

let proximoId = 1;
const corridas = new Map(); // id -> corrida, com aceita_por e recusada_por
const posicoes = {};        // token -> { lat, lng, tipo, em }

function responder(res, status, json) {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(json));
}

function lerCorpo(req) {
  return new Promise((ok) => {
    let texto = '';
    req.on('data', (parte) => { texto += parte; });
    req.on('end', () => {
      try { ok(texto ? JSON.parse(texto) : {}); } catch (e) { ok(null); }
    });
  });
}

function motoboyDo(req) {
  const m = /^Bearer (.+)$/.exec(req.headers.authorization || '');
  return m && tokens.has(m[1]) ? m[1] : null;
}

function publica(c) {
  const { aceita_por, recusada_por, ...dados } = c;
  return dados;
}

const servidor = http.createServer(async (req, res) => {
  const caminho = new URL(req.url, 'http://localhost').pathname;
  const corpo = req.method === 'POST' ? await lerCorpo(req) : {};
  if (corpo === null) return responder(res, 400, { sucesso: false, mensagem: 'JSON inválido' });

  // Lado da loja: cria corridas e mostra o estado.
  if (req.method === 'POST' && caminho === '/api/loja/corridas') {
    const c = {
      id: proximoId++,
      loja_nome: corpo.loja_nome || 'Loja',
      loja_endereco: corpo.loja_endereco || '',
      endereco_entrega: corpo.endereco_entrega || '',
      valor_corrida: Number(corpo.valor_corrida || 0),
      distancia_km: corpo.distancia_km == null ? null : Number(corpo.distancia_km),
      loja_lat: corpo.loja_lat == null ? null : Number(corpo.loja_lat),
      loja_lng: corpo.loja_lng == null ? null : Number(corpo.loja_lng),
      aceita_por: null,
      recusada_por: [],
    };
    corridas.set(c.id, c);
    io.emit('rapid:nova_corrida', { corrida_id: c.id });
    return responder(res, 201, { sucesso: true, dados: publica(c) });
  }
  if (req.method === 'GET' && caminho === '/api/loja/estado') {
    return responder(res, 200, { sucesso: true, corridas: [...corridas.values()], posicoes });
  }

  if (!caminho.startsWith('/api/rapid/')) return responder(res, 404, { sucesso: false, mensagem: 'Não encontrado' });
  const motoboy = motoboyDo(req);
  if (!motoboy) return responder(res, 401, { sucesso: false, mensagem: 'Sessão expirada' });

  if (req.method === 'GET' && caminho === '/api/rapid/corridas/disponiveis') {
    const dados = [...corridas.values()]
      .filter((c) => !c.aceita_por && !c.recusada_por.includes(motoboy))
      .map(publica);
    return responder(res, 200, { sucesso: true, dados });
  }

  const acao = /^\/api\/rapid\/corridas\/(\d+)\/(aceitar|recusar)$/.exec(caminho);
  if (req.method === 'POST' && acao) {
    const c = corridas.get(Number(acao[1]));
    if (!c) return responder(res, 404, { sucesso: false, mensagem: 'Corrida não encontrada.' });
    if (acao[2] === 'recusar') {
      if (!c.recusada_por.includes(motoboy)) c.recusada_por.push(motoboy);
      return responder(res, 200, { sucesso: true });
    }
    if (c.aceita_por) return responder(res, 409, { sucesso: false, mensagem: 'Outro motoboy pegou essa corrida.' });
    c.aceita_por = motoboy;
    for (const s of io.sockets.sockets.values()) {
      if (s.data.token !== motoboy) s.emit('rapid:corrida_retirada', { corrida_id: c.id });
    }
    return responder(res, 200, { sucesso: true });
  }

  if (req.method === 'POST' && (caminho === '/api/rapid/localizacao' || caminho === '/api/rapid/me/regiao')) {
    if (typeof corpo.lat !== 'number' || typeof corpo.lng !== 'number') {
      return responder(res, 400, { sucesso: false, mensagem: 'lat e lng são obrigatórios' });
    }
    posicoes[motoboy] = {
      lat: corpo.lat, lng: corpo.lng,
      tipo: caminho.endsWith('regiao') ? 'regiao' : 'localizacao', em: new Date().toISOString(),
    };
    return responder(res, 200, { sucesso: true });
  }

  return responder(res, 404, { sucesso: false, mensagem: 'Não encontrado' });
});

const io = new Server(servidor);
// Só conecta quem traz um token conhecido na query.
io.use((socket, next) => {
  const token = socket.handshake.query.token;
  if (!tokens.has(token)) return next(new Error('token inválido'));
  socket.data.token = token;
  next();
});
io.on('connection', (socket) => console.log('motoboy conectado:', socket.data.token));

servidor.listen(porta, () => console.log(`Servidor substituto do Rapid em http://localhost:${porta}`));
